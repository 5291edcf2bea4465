package org.apache.spark.launcher;

/**
 * The platform's Spark launcher for its REST ingestion and merge jobs; it adds nothing to
 * SparkLauncher.
 */
public class CustomSparkLauncher extends SparkLauncher {
}
