(ns drarera.search
  (:require [clojure.java.io :as io])
  (:import (java.net URL)
           (org.apache.maven.index DefaultIndexer DefaultIndexerEngine
                                   DefaultQueryCreator DefaultSearchEngine
                                   FlatSearchRequest MAVEN)
           (org.apache.maven.index.creator MinimalArtifactInfoIndexCreator)
           (org.apache.maven.index.expr UserInputSearchExpression)
           (org.apache.maven.index.incremental DefaultIncrementalHandler)
           (org.apache.maven.index.updater DefaultIndexUpdater
                                           IndexUpdateRequest ResourceFetcher)))

(def ^:private page-size 50)
(def ^:private day-millis (* 24 60 60 1000))

;; drarera.search.extstream

(defn ext-init [stream length]
  [[] (atom {:stream stream :length length :read 0})])

(defn ext-saveTotalBytes [this n]
  (swap! (.state this) assoc :read n))

(defn ext-printProgress [this]
  (let [{:keys [length read]} @(.state this)]
    (if (pos? length)
      (print (str "\r" (quot (* 100 read) length) "% of " length " bytes"
                  (when (>= read length) "\n")))
      (print (str "\r" read " bytes")))
    (flush)))

(defn- count-read [this n]
  (when (pos? n)
    (.saveTotalBytes this (+ (:read @(.state this)) n))
    (.printProgress this))
  n)

(defn ext-read-byte<> [this bytes]
  (count-read this (.read (:stream @(.state this)) bytes)))

(defn ext-read-byte<>-int-int [this bytes off len]
  (count-read this (.read (:stream @(.state this)) bytes off len)))

;; the index of a repository

(defn- fetcher []
  (let [base (atom nil)
        stream (atom nil)]
    (proxy [ResourceFetcher] []
      (connect [id url] (reset! base url))
      (retrieve [name]
        (let [url (str @base "/" name)
              conn (.openConnection (URL. url))]
          (println "Fetching" url)
          (reset! stream (.getInputStream conn))
          (drarera.search.extstream. @stream (.getContentLengthLong conn))))
      (disconnect []
        (some-> @stream .close)))))

(defonce ^:private indexer
  (DefaultIndexer. (DefaultSearchEngine.) (DefaultIndexerEngine.)
                   (DefaultQueryCreator.)))

(defn- index-dir [url]
  (io/file (System/getProperty "user.home") ".drarera" "indices"
           (.replaceAll url "[:/]" "_")))

(defn- open-context [url]
  (.createIndexingContext indexer url url nil (index-dir url) url nil
                          true false [(MinimalArtifactInfoIndexCreator.)]))

(defn update-index [context]
  (.fetchAndUpdateIndex
   (DefaultIndexUpdater. (DefaultIncrementalHandler.) [])
   (IndexUpdateRequest. context (fetcher))))

(defn- stale? [context]
  (let [timestamp (io/file (.getIndexDirectoryFile context) "timestamp")]
    (< (.lastModified timestamp) (- (System/currentTimeMillis) day-millis))))

(defn- refresh [context]
  (when (stale? context)
    (let [url (.getRepositoryUrl context)]
      (println (str "Updating the index of " url "..."))
      (try
        (update-index context)
        (catch Exception e
          (binding [*out* *err*]
            (println (str "Could not update the index of " url ": "
                          (.getMessage e)))))))))

;; the search

(defn- hit-line [info]
  (str "[" (.getGroupId info) "/" (.getArtifactId info)
       " \"" (.getVersion info) "\"]"
       (some->> (.getDescription info) (str " "))))

(defn- find-artifacts [contexts query]
  (let [q (.constructQuery indexer MAVEN/ARTIFACT_ID
                           (UserInputSearchExpression. query))
        request (doto (FlatSearchRequest. q) (.setContexts contexts))]
    (.getResults (.searchFlat indexer request))))

(defn- print-page [hits page]
  (when (seq hits)
    (println "Page" page "of" (quot (+ (count hits) page-size -1) page-size))
    (doseq [info (->> hits (drop (* (dec page) page-size)) (take page-size))]
      (println (hit-line info)))))

(defn search [urls query page]
  (let [contexts (mapv open-context urls)]
    (try
      (run! refresh contexts)
      (print-page (find-artifacts contexts query) page)
      (finally
        (doseq [context contexts]
          (.closeIndexingContext indexer context false))))))

(defn -main [url query & [page]]
  (search [url] query (if page (Integer/parseInt page) 1)))
