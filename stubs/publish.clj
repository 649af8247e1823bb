;; Stand-in for a remote Maven repository's index publishing: scans the poms of a
;; repository folder and writes <folder>/.index/nexus-maven-repository-index.gz and
;; .properties, as a real repository publishes them, with indexer-core doing the work.
;; java -cp <classpath> clojure.main stubs/publish.clj stubs/repo
(ns publish
  (:require [clojure.java.io :as io])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)
           (org.apache.maven.index ArtifactScanningListener DefaultArtifactContextProducer
                                   DefaultIndexer DefaultIndexerEngine DefaultQueryCreator
                                   DefaultScanner DefaultSearchEngine ScanningRequest)
           (org.apache.maven.index.artifact DefaultArtifactPackagingMapper)
           (org.apache.maven.index.creator MinimalArtifactInfoIndexCreator)
           (org.apache.maven.index.incremental DefaultIncrementalHandler)
           (org.apache.maven.index.packer DefaultIndexPacker IndexPackingRequest)))

(defn- adder [indexer context]
  (reify ArtifactScanningListener
    (scanningStarted [_ _])
    (scanningFinished [_ _ _])
    (artifactError [_ _ e] (throw e))
    (artifactDiscovered [_ artifact] (.addArtifactToIndex indexer artifact context))))

(defn publish [folder]
  (let [repo (io/file folder)
        indexer (DefaultIndexer. (DefaultSearchEngine.) (DefaultIndexerEngine.)
                                 (DefaultQueryCreator.))
        tmp (.toFile (Files/createTempDirectory "stub-index" (make-array FileAttribute 0)))
        context (.createIndexingContext indexer "stub" "stub" repo tmp nil nil true true
                                        [(MinimalArtifactInfoIndexCreator.)])
        scanner (DefaultScanner. (DefaultArtifactContextProducer.
                                  (DefaultArtifactPackagingMapper.)))]
    (.scan scanner (ScanningRequest. context (adder indexer context)))
    (.updateTimestamp context true)
    (let [searcher (.acquireIndexSearcher context)]
      (try
        (.packIndex (DefaultIndexPacker. (DefaultIncrementalHandler.))
                    (IndexPackingRequest. context (.getIndexReader searcher)
                                          (io/file repo ".index")))
        (finally (.releaseIndexSearcher context searcher))))
    (.closeIndexingContext indexer context true)))

(when-let [folder (first *command-line-args*)]
  (publish folder))
