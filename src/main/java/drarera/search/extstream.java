/*
 * An InputStream whose public methods each look up a private var in drarera.search and, when that
 * var is bound, call its fn with this instance plus the method's arguments, converting the result
 * to the Java return type. When the var is unbound, most methods use InputStream's own behaviour,
 * while the constructor, read(), saveTotalBytes and printProgress throw
 * UnsupportedOperationException. The constructor runs ext-init once with the wrapped stream and
 * the total byte count and keeps part of its result as state for the other fns to read. The static
 * block loads the namespace before any instance exists, so the vars can be bound in time. The
 * three read overloads share ext-read as a fallback after their own specific var.
 */
package drarera.search;

import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.IOException;
import java.io.InputStream;

/**
 * drarera.search/extstream
 * Extends {@link InputStream}, delegating each method to the matching "ext-" var in drarera.search
 * and falling back to the superclass when that var is not defined.
 */
public class extstream extends InputStream {

    /**
     * Vars are interned once at class load, so each method only checks isBound at call time;
     * binding or redefining a var in the namespace changes behaviour without touching this class.
     */
    private static final Var initVar = Var.internPrivate("drarera.search", "ext-init");
    private static final Var skipVar = Var.internPrivate("drarera.search", "ext-skip");
    private static final Var printProgressVar = Var.internPrivate("drarera.search", "ext-printProgress");
    private static final Var toStringVar = Var.internPrivate("drarera.search", "ext-toString");
    private static final Var readVar = Var.internPrivate("drarera.search", "ext-read");
    private static final Var resetVar = Var.internPrivate("drarera.search", "ext-reset");
    private static final Var markSupportedVar = Var.internPrivate("drarera.search", "ext-markSupported");
    private static final Var closeVar = Var.internPrivate("drarera.search", "ext-close");
    private static final Var cloneVar = Var.internPrivate("drarera.search", "ext-clone");
    private static final Var saveTotalBytesVar = Var.internPrivate("drarera.search", "ext-saveTotalBytes");
    private static final Var hashCodeVar = Var.internPrivate("drarera.search", "ext-hashCode");
    private static final Var markVar = Var.internPrivate("drarera.search", "ext-mark");
    private static final Var availableVar = Var.internPrivate("drarera.search", "ext-available");
    private static final Var equalsVar = Var.internPrivate("drarera.search", "ext-equals");
    private static final Var readArrayVar = Var.internPrivate("drarera.search", "ext-read-byte<>");
    private static final Var readArrayRangeVar = Var.internPrivate("drarera.search", "ext-read-byte<>-int-int");
    private static final Var readVoidVar = Var.internPrivate("drarera.search", "ext-read-void");

    static {
        try {
            // Loads the drarera.search namespace so its ext- vars can be bound before any instance
            // is built; a load failure escapes class initialization as the original throwable.
            Util.loadWithClass("/drarera/search", extstream.class);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Set once in the constructor and final, so anything that changes over the stream's life has
     * to live inside the object it refers to.
     */
    public final Object state;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public extstream(InputStream io, Long totalBytes) {
        // ext-init is mandatory: with no superclass fallback, an unbound var makes construction
        // itself fail.
        Var fv = initVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f == null) {
            throw new UnsupportedOperationException("drarera.search/ext-init not defined");
        }
        Object o = f.invoke(io, totalBytes);
        // element 0 holds the superclass constructor arguments, which InputStream does not take
        state = RT.nth(o, 1);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean equals(Object obj) {
        Var fv = equalsVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            Object ret = f.invoke(this, obj);
            // The fn must return a Boolean; any other type fails the cast, and nil fails when
            // unboxed.
            return (Boolean) ret;
        } else {
            return super.equals(obj);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void close() throws IOException {
        Var fv = closeVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            f.invoke(this);
        } else {
            super.close();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public int available() throws IOException {
        Var fv = availableVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            Object ret = f.invoke(this);
            // Any Number is narrowed with intValue, so a Long outside int range wraps instead of
            // failing.
            return ((Number) ret).intValue();
        } else {
            return super.available();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public int read(byte[] b) throws IOException {
        // ext-read-byte<> wins if bound, otherwise ext-read gets (this, b), so a shared ext-read
        // must accept every arity used by the read overloads; the superclass runs only when both
        // are unbound.
        Var fv = readArrayVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f == null) {
            fv = readVar;
            f = (IFn) (fv.isBound() ? fv.get() : null);
            if (f == null) {
                // InputStream.read(byte[]) forwards to read(b, 0, b.length), which is overridden
                // below, so this path still dispatches through ext-read-byte<>-int-int or
                // ext-read.
                return super.read(b);
            }
        }
        Object ret = f.invoke(this, b);
        return ((Number) ret).intValue();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public String toString() {
        Var fv = toStringVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            Object ret = f.invoke(this);
            return (String) ret;
        } else {
            return super.toString();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void reset() throws IOException {
        Var fv = resetVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            f.invoke(this);
        } else {
            super.reset();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public int read(byte[] b, int off, int len) throws IOException {
        Var fv = readArrayRangeVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f == null) {
            fv = readVar;
            f = (IFn) (fv.isBound() ? fv.get() : null);
            if (f == null) {
                // InputStream's version fills the range one byte at a time through read(), which
                // is overridden here, so it still ends in ext-read-void or ext-read, or throws if
                // both are unbound.
                return super.read(b, off, len);
            }
        }
        // off and len reach the fn as boxed Integers.
        Object ret = f.invoke(this, b, off, len);
        return ((Number) ret).intValue();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Object clone() throws CloneNotSupportedException {
        Var fv = cloneVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            // The fn's result is returned unchecked, so it need not be an extstream; without a fn,
            // super.clone throws because the class is not Cloneable.
            return f.invoke(this);
        } else {
            return super.clone();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public int read() throws IOException {
        // There is no superclass fallback because InputStream.read() is abstract.
        Var fv = readVoidVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f == null) {
            fv = readVar;
            f = (IFn) (fv.isBound() ? fv.get() : null);
            if (f == null) {
                throw new UnsupportedOperationException("read (drarera.search/ext-read not defined?)");
            }
        }
        Object ret = f.invoke(this);
        return ((Number) ret).intValue();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void mark(int readlimit) {
        Var fv = markVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            // readlimit reaches the fn as a boxed Integer.
            f.invoke(this, readlimit);
        } else {
            super.mark(readlimit);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public long skip(long n) throws IOException {
        Var fv = skipVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            // n is boxed as a Long for the fn, and the result is narrowed back with longValue.
            Object ret = f.invoke(this, Numbers.num(n));
            return ((Number) ret).longValue();
        } else {
            return super.skip(n);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public int hashCode() {
        Var fv = hashCodeVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            Object ret = f.invoke(this);
            return ((Number) ret).intValue();
        } else {
            return super.hashCode();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean markSupported() {
        Var fv = markSupportedVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            Object ret = f.invoke(this);
            return (Boolean) ret;
        } else {
            return super.markSupported();
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void saveTotalBytes(Long bytes) {
        Var fv = saveTotalBytesVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            // This method has no InputStream counterpart to fall back on, so an unbound var
            // throws.
            f.invoke(this, bytes);
            return;
        }
        throw new UnsupportedOperationException("saveTotalBytes (drarera.search/ext-saveTotalBytes not defined?)");
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void printProgress() {
        Var fv = printProgressVar;
        IFn f = (IFn) (fv.isBound() ? fv.get() : null);
        if (f != null) {
            // As with saveTotalBytes, an unbound var can only end in an exception.
            f.invoke(this);
            return;
        }
        throw new UnsupportedOperationException("printProgress (drarera.search/ext-printProgress not defined?)");
    }

    // rethrows any throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
