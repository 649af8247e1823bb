(ns drarera.search-test
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [clojure.test :refer [deftest is use-fixtures]]
            [drarera.search :as search])
  (:import (java.io ByteArrayInputStream StringWriter)
           (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)))

(binding [*command-line-args* nil]
  (load-file "stubs/publish.clj"))

(use-fixtures :once
  (fn [run]
    (let [home (System/getProperty "user.home")
          scratch (Files/createTempDirectory "drarera" (make-array FileAttribute 0))]
      (System/setProperty "user.home" (str scratch))
      (try (run) (finally (System/setProperty "user.home" home))))))

(defn- run-main [& args]
  (let [err (StringWriter.)
        out (with-out-str (binding [*err* err] (apply search/-main args)))]
    [out (str err)]))

(deftest search-fetches-the-index-once-and-prints-the-hits
  (publish/publish "stubs/repo")
  (let [url (str "file:" (.getAbsolutePath (io/file "stubs/repo")))
        hits ["Page 1 of 1"
              "[org.example/quokka-parser \"1.1\"] Parses quokka files, faster."
              "[org.example/quokka-parser \"1.0\"] Parses quokka files."]
        [first-run] (run-main url "quokka")
        [second-run] (run-main url "quokka")]
    (is (str/includes? first-run
                       (str "Fetching " url "/.index/nexus-maven-repository-index.gz")))
    (is (= hits (take-last 3 (str/split-lines first-run))))
    (is (= hits (str/split-lines second-run)))))

(deftest an-unreachable-repository-warns-and-the-search-ends
  (let [[out err] (run-main "http://127.0.0.1:1" "quokka")]
    (is (str/starts-with? err "Could not update the index of http://127.0.0.1:1: "))
    (is (not (str/includes? out "Page")))))

(defn- read-in-fours [length]
  (let [stream (drarera.search.extstream.
                (ByteArrayInputStream. (.getBytes "0123456789")) length)
        buffer (byte-array 12)
        out (with-out-str
              (is (= [4 4 2] (mapv #(.read stream buffer % 4) [0 4 8])))
              (is (= -1 (.read stream buffer))))]
    (is (= "0123456789" (String. buffer 0 10)))
    out))

(deftest the-progress-stream-passes-the-bytes-and-prints-how-far-it-got
  (is (= "\r40% of 10 bytes\r80% of 10 bytes\r100% of 10 bytes\n" (read-in-fours 10)))
  (is (= "\r4 bytes\r8 bytes\r10 bytes" (read-in-fours -1))))
