/**
 * Attaches build metadata (version, source revision, branch, build user, build time, source
 * location and checksum) to this package through a package-level annotation.
 */
@HiveVersionAnnotation(version = "2.3.6-mapr-2110", shortVersion = "2.3.6-mapr", revision = "66710ab1ad4c0e7719aca8cb7eb0519394555bf7", branch = "(HEAD detached at 2.3.6-mapr-2110)", user = "root", date = "Tue Oct 5 01:49:19 PDT 2021", url = "git://build-host.example/data/jenkins/workspace/hive_branch-2.3.6-mapr-mep-6.3.5/mapr-hive-2.3.6/dl/mapr-hive-2.3", srcChecksum = "6937e4416aef3114a6ac392c5fce1309")
package org.apache.hive.common;
