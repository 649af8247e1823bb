/*
 * Implements ResourceFetcher and IProxy by looking up a fn under each method's name in fnMap and
 * calling it with this proxy first, then the arguments. Object's methods fall back to the
 * superclass, while connect, retrieve and disconnect throw UnsupportedOperationException when no
 * fn is mapped. The map is installed and replaced through the __ methods.
 */
package drarera.search.proxy$java.lang;

import clojure.lang.IFn;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.InputStream;

import org.apache.maven.index.updater.ResourceFetcher;

/**
 * Proxy of {@link ResourceFetcher}: each method looks up a Clojure fn by its name in the
 * fn map and calls it with this proxy as the first argument.
 */
public class Object$ResourceFetcher$93824c0b implements IProxy, ResourceFetcher {

	/**
	 * Volatile so that a map installed on one thread is seen by calls on others.
	 */
	private volatile IPersistentMap fnMap;

	public void __initClojureFnMappings(IPersistentMap m) {
		fnMap = m;
	}

	public void __updateClojureFnMappings(IPersistentMap m) {
		// Conjoining a map onto a map merges it, so entries in m replace same-named ones; fnMap
		// must be set by __initClojureFnMappings first, or the cast target is null and this
		// throws.
		fnMap = (IPersistentMap) ((IPersistentCollection) fnMap).cons(m);
	}

	public IPersistentMap __getClojureFnMappings() {
		return fnMap;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public boolean equals(Object obj) {
		// RT.get on a null map returns null, so before initialization every method behaves as if
		// no fn were mapped.
		Object f = RT.get(fnMap, "equals");
		if (f != null) {
			return (Boolean) ((IFn) f).invoke(this, obj);
		} else {
			return super.equals(obj);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public String toString() {
		Object f = RT.get(fnMap, "toString");
		if (f != null) {
			return (String) ((IFn) f).invoke(this);
		} else {
			return super.toString();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public int hashCode() {
		Object f = RT.get(fnMap, "hashCode");
		if (f != null) {
			return ((Number) ((IFn) f).invoke(this)).intValue();
		} else {
			return super.hashCode();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public Object clone() throws CloneNotSupportedException {
		Object f = RT.get(fnMap, "clone");
		if (f != null) {
			return ((IFn) f).invoke(this);
		} else {
			return super.clone();
		}
	}

	public void connect(String id, String url) {
		Object f = RT.get(fnMap, "connect");
		if (f != null) {
			((IFn) f).invoke(this, id, url);
			return;
		}
		throw new UnsupportedOperationException("connect");
	}

	public InputStream retrieve(String name) {
		Object f = RT.get(fnMap, "retrieve");
		if (f != null) {
			// The fn must return an InputStream or nil, otherwise the cast fails.
			return (InputStream) ((IFn) f).invoke(this, name);
		}
		throw new UnsupportedOperationException("retrieve");
	}

	public void disconnect() {
		Object f = RT.get(fnMap, "disconnect");
		if (f != null) {
			((IFn) f).invoke(this);
			return;
		}
		throw new UnsupportedOperationException("disconnect");
	}

}
