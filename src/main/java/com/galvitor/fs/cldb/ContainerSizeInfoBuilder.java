/*
 * Holds one container's size and object-count figures, keyed by a container id and a volume id
 * that are fixed at construction and have no setters. The object is filled either field by field
 * through chained setters or, through the three-argument constructor, copied wholesale from a
 * protobuf size record. Fields not set stay at the Java default of 0. toString renders every field
 * as a label followed by its current value.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

public class ContainerSizeInfoBuilder {
  private int cid;
  private int volId;
  private int containerOwnedSizeMB;
  private int containerSharedSizeMB;
  private int containerLogicalSizeMB;
  private int containerChainSizeMB;
  /**
   * The only 64-bit counter here; every other size and count field is an int.
   */
  private long numInumUsed;
  private int chainDataSizeMB;
  private int chainOffloadedSizeMB;
  private int chainPurgedSizeMB;
  private int snapshotsOwnedSize;
  private int numFile;
  private int numDir;
  private int numFidMap;
  private int numTable;
  private int numS3Bucket;

  /**
   * Leaves every size and count at 0 until the matching setter is called.
   */
  public ContainerSizeInfoBuilder(int cid, int volId) {
    this.cid = cid;
    this.volId = volId;
  }

  /**
   * The container and volume ids come from the arguments, not from csinfo, so a record can be
   * attached to any cid and volume pair the caller chooses.
   */
  public ContainerSizeInfoBuilder(int cid, int volId, CLDBProto.ContainerSizeInfo csinfo) {
    this.cid = cid;
    this.volId = volId;
    // Each setter returns this, which lets all fourteen size and count fields be copied in one
    // chained expression. The order of the chain does not matter, because each setter writes a
    // separate field.
    setContainerOwnedSizeMB(csinfo.getOwnedSizeMB()).
        setContainerSharedSizeMB(csinfo.getSharedSizeMB()).
        setContainerLogicalSizeMB(csinfo.getLogicalSizeMB()).
        setContainerChainSizeMB(csinfo.getChainSizeMB()).
        setNumInumUsed(csinfo.getNumInumUsed()).
        setChainDataSizeMB(csinfo.getChainDataSizeMB()).
        setChainOffloadedSizeMB(csinfo.getChainOffloadedSizeMB()).
        setChainPurgedSizeMB(csinfo.getChainPurgedSizeMB()).
        setSnapshotsOwnedSize(csinfo.getSnapshotsOwnedSize()).
        setNumFile(csinfo.getNumFile()).
        setNumDir(csinfo.getNumDir()).
        setNumFidMap(csinfo.getNumFidMap()).
        setNumTable(csinfo.getNumTable()).
        setNumS3Bucket(csinfo.getNumS3Bucket());
  }

  public int getCid() {
    return cid;
  }

  public int getVolId() {
    return volId;
  }

  public int getContainerOwnedSizeMB() {
    return containerOwnedSizeMB;
  }

  /**
   * Like every setter below, this stores the value unchanged with no range or sign check and
   * returns this for chaining.
   */
  public ContainerSizeInfoBuilder setContainerOwnedSizeMB(int containerOwnedSizeMB){
    this.containerOwnedSizeMB = containerOwnedSizeMB;
    return this;
  }

  public int getContainerSharedSizeMB() {
    return containerSharedSizeMB;
  }

  public ContainerSizeInfoBuilder setContainerSharedSizeMB(int containerSharedSizeMB){
    this.containerSharedSizeMB = containerSharedSizeMB;
    return this;
  }

  public int getContainerLogicalSizeMB() {
    return containerLogicalSizeMB;
  }
  
  public ContainerSizeInfoBuilder setContainerLogicalSizeMB(int containerLogicalSizeMB){
    this.containerLogicalSizeMB = containerLogicalSizeMB;
    return this;
  }

  public int getContainerChainSizeMB() {
    return containerChainSizeMB;
  }

  public ContainerSizeInfoBuilder setContainerChainSizeMB(int containerChainSizeMB){
    this.containerChainSizeMB = containerChainSizeMB;
    return this;
  }

  public long getNumInumUsed() {
    return numInumUsed;
  }

  /**
   * Takes a long to match the field, so counts above Integer.MAX_VALUE are kept whole.
   */
  public ContainerSizeInfoBuilder setNumInumUsed(long numInumUsed){
    this.numInumUsed = numInumUsed;
    return this;
  }

  public int getChainDataSizeMB() {
    return chainDataSizeMB;
  }

  public ContainerSizeInfoBuilder setChainDataSizeMB(int chainDataSizeMB){
    this.chainDataSizeMB = chainDataSizeMB;
    return this;
  }

  public int getChainOffloadedSizeMB() {
    return chainOffloadedSizeMB;
  }

  public ContainerSizeInfoBuilder setChainOffloadedSizeMB(int chainOffloadedSizeMB){
    this.chainOffloadedSizeMB = chainOffloadedSizeMB;
    return this;
  }

  public int getChainPurgedSizeMB() {
    return chainPurgedSizeMB;
  }

  public ContainerSizeInfoBuilder setChainPurgedSizeMB(int chainPurgedSizeMB){
    this.chainPurgedSizeMB = chainPurgedSizeMB;
    return this;
  }

  public int getSnapshotsOwnedSize() {
    return snapshotsOwnedSize;
  }

  public ContainerSizeInfoBuilder setSnapshotsOwnedSize(int snapshotsOwnedSize){
    this.snapshotsOwnedSize = snapshotsOwnedSize;
    return this;
  }

  public int getNumFile() {
    return numFile;
  }

  public ContainerSizeInfoBuilder setNumFile(int numFile){
    this.numFile = numFile;
    return this;
  }

  public int getNumDir() {
    return numDir;
  }

  public ContainerSizeInfoBuilder setNumDir(int numDir){
    this.numDir = numDir;
    return this;
  }

  public int getNumFidMap() {
    return numFidMap;
  }

  public ContainerSizeInfoBuilder setNumFidMap(int numFidMap){
    this.numFidMap = numFidMap;
    return this;
  }

  public int getNumTable() {
    return numTable;
  }

  public ContainerSizeInfoBuilder setNumTable(int numTable){
    this.numTable = numTable;
    return this;
  }

  public int getNumS3Bucket() {
    return numS3Bucket;
  }

  public ContainerSizeInfoBuilder setNumS3Bucket(int numS3Bucket) {
    this.numS3Bucket = numS3Bucket;
    return this;
  }

  @Override
  public String toString() {
    // Appends labels and values in the same order as the copying constructor. Each label directly
    // follows the previous value, so a cid of 7 gives "cid: 7volId: ..." in the output.
    StringBuilder sb = new StringBuilder();
    sb.append("cid: ");
    sb.append(cid);
    sb.append("volId: ");
    sb.append(volId);
    sb.append("ownedSizeMB: ");
    sb.append(getContainerOwnedSizeMB());
    sb.append("sharedSizeMB: ");
    sb.append(getContainerSharedSizeMB());
    sb.append("logicalSizeMB: ");
    sb.append(getContainerLogicalSizeMB());
    sb.append("chainSizeMB: ");
    sb.append(getContainerChainSizeMB());
    // The label says MB, but the value appended is the raw counter from getNumInumUsed.
    sb.append("numInumUsedMB: ");
    sb.append(getNumInumUsed());
    sb.append("chainDataSizeMB: ");
    sb.append(getChainDataSizeMB());
    sb.append("chainOffloadedSizeMB: ");
    sb.append(getChainOffloadedSizeMB());
    sb.append("chainPurgedSizeMB: ");
    sb.append(getChainPurgedSizeMB());
    sb.append("snapshotsOwnedSize: ");
    sb.append(getSnapshotsOwnedSize());
    sb.append("numFile: ");
    sb.append(getNumFile());
    sb.append("numDir: ");
    sb.append(getNumDir());
    sb.append("numFidMap: ");
    sb.append(getNumFidMap());
    sb.append("numTable: ");
    sb.append(getNumTable());
    sb.append("numS3Buckets: ");
    sb.append(getNumS3Bucket());
    return sb.toString();
  }

}
