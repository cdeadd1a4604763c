/*
 * Publishes one file server's latest heartbeat statistics into the Hadoop "fileserver" metrics
 * context, as a record named after the server's host name. The constructor creates that record and
 * registers this object as an updater, so the context calls doUpdates on its own schedule; each
 * call reads the current stats, converts their units, sets every metric and pushes the record.
 * Metric names are looked up in the string array by the enum constant's ordinal, so the enum and
 * the array must list their entries in the same order. shutdown detaches this updater and drops
 * the record.
 */
package com.galvitor.fs.cldb.counters;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import org.apache.hadoop.metrics.MetricsContext;
import org.apache.hadoop.metrics.MetricsRecord;
import org.apache.hadoop.metrics.MetricsUtil;
import org.apache.hadoop.metrics.Updater;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileServerMetrics implements Updater {
	private MetricsRecord metricsRecord;
	private static Logger LOG = LogManager.getLogger(FileServerMetrics.class);
	private FileServer fileServer = null;
	private CLDBConfiguration cldbConfig = null;

	/**
	 * The ordinal of each constant is the index of its display name in fileServerMetrics, so a new
	 * metric must go at the same position in both lists.
	 */
	private static enum fileServerMetricsEnum {
		FSDiskCapacity, FSDiskUsed, FSDiskAvailable, DiskCount, MapRDiskCount, DiskReadOps, DiskWriteOps, DiskRead, DiskWrite, 
		CpuIdle, CpuSystem, CpuUser, CpuNice, CpuNum, ProcRun, 
		MemTotal, MemUsed, MemFree, MemCached, MemShared, MemBuffers,SwapTotal, SwapFree, 
		BytesIn, BytesOut, PktsIn, PktsOut, 
		LoadOne, LoadFive, LoadFifteen
	}

	/**
	 * Entry i is the published name for the enum constant with ordinal i, for example DiskCount
	 * has ordinal 3 and is published as "Disk Count".
	 */
	private String fileServerMetrics[] = new String[] { 
			"FS Disk Capacity", "FS Disk Used", "FS Disk Available", "Disk Count", "MapR Disk Count", "Disk Read Ops", "Disk Write Ops", "Disk Read","Disk Write", 
			"cpu_idle", "cpu_system", "cpu_user", "cpu_nice", "cpu_num", "proc_run", 
			"mem_total", "mem_used", "mem_free", "mem_cached", "mem_shared", "mem_buffers", "swap_total", "swap_free",
			"bytes_in", "bytes_out", "pkts_in", "pkts_out", 
			"load_one", "load_five", "load_fifteen"
			};

	/**
	 * The record is keyed by the server's host name, so that name must already be known when this
	 * object is built.
	 */
	public FileServerMetrics(FileServer fServer) {
		this.cldbConfig = CLDBConfigurationHolder.getInstance();
		this.fileServer = fServer;
		MetricsContext context = MetricsUtil.getContext("fileserver");
		metricsRecord = MetricsUtil.createRecord(context, fileServer.getHostName());

		// Registration comes after the record exists because the context may call doUpdates at any
		// time once this updater is registered.
		context.registerUpdater(this);
	}

	@Override
	public void doUpdates(MetricsContext context) {
		LOG.debug("FileServer {} updating stats", fileServer.getHostName());
		// A setting of zero or below turns publishing off: nothing is set or pushed, and the
		// record keeps whatever values were last sent.
		if(this.cldbConfig.cldbFileserverMetrics()<=0)
			return;
		
		CLDBProto.FileServerHeartbeatStats stats = fileServer.getStats();

		// Megabytes become bytes, for example 2048 MB gives 2147483648; the long literals make the
		// product a long, so it does not wrap past the int range.
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.FSDiskCapacity.ordinal()], stats.getServerCapacitySizeMB()*1024L*1024L);
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.FSDiskUsed.ordinal()], stats.getServerUsedSizeMB()*1024L*1024L);
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.FSDiskAvailable.ordinal()], stats.getServerAvailableSizeMB()*1024L*1024L);
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.DiskCount.ordinal()], stats.getDiskCount());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MapRDiskCount.ordinal()], stats.getMaprdiskCount());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.DiskReadOps.ordinal()], stats.getDiskReadOps());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.DiskWriteOps.ordinal()], stats.getDiskWriteOps());
		// Kilobytes become bytes by multiplying by 1024.
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.DiskRead.ordinal()], stats.getDiskReadKBytes()*1024L);
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.DiskWrite.ordinal()], stats.getDiskWriteKBytes()*1024L);

		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.CpuIdle.ordinal()], stats.getCpuIdle());
		// Time spent in system mode is shown as a percentage of uptime, for example 250 of 1000
		// gives 25.0; the product is taken as a long and the division is done in float.
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.CpuSystem.ordinal()], ((float)(100L*stats.getCpuSystem()) / stats.getCpuUptime()));
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.CpuUser.ordinal()], ((float)(100L*stats.getCpuUser()) / stats.getCpuUptime()));
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.CpuNice.ordinal()], ((float)(100L*stats.getCpuNice()) / stats.getCpuUptime()));
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.CpuNum.ordinal()], stats.getCpuCount());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.ProcRun.ordinal()], stats.getProcRun());

		// Memory is sent in kilobytes (MB times 1024), which matches the "KB" units the Ganglia
		// context gives to names containing "mem".
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MemTotal.ordinal()], stats.getMemoryTotalMB()*1024L);
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MemUsed.ordinal()], stats.getMemoryUsedMB()*1024L);
		// Free memory is derived as total minus used, for example 8192 MB minus 6144 MB gives 2048
		// MB, sent as 2097152 KB.
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MemFree.ordinal()], (stats.getMemoryTotalMB()-stats.getMemoryUsedMB())*1024L);
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MemCached.ordinal()], stats.getMemoryCached());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MemShared.ordinal()], stats.getMemoryShared());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.MemBuffers.ordinal()], stats.getMemoryBuffers());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.SwapTotal.ordinal()], stats.getSwapTotal());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.SwapFree.ordinal()], stats.getSwapFree());

		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.BytesIn.ordinal()], stats.getNetworkBytesRecd());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.BytesOut.ordinal()], stats.getNetworkBytesXmit());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.PktsIn.ordinal()], stats.getPktsIn());
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.PktsOut.ordinal()], stats.getPktsOut());
		
		// Load averages arrive scaled by 100, so a value of 150 is published as 1.5.
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.LoadOne.ordinal()], ((float)stats.getLoadOnePerc()/(float)100));
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.LoadFive.ordinal()], ((float)stats.getLoadFivePerc()/(float)100));
		metricsRecord.setMetric(fileServerMetrics[fileServerMetricsEnum.LoadFifteen.ordinal()], ((float)stats.getLoadFifteenPerc()/(float)100));

		// Pushes all of the values set above to the context as a single update.
		metricsRecord.update();
	}

	/**
	 * The updater is unregistered before the record is removed, so a later doUpdates call cannot
	 * fill the record in again.
	 */
	public void shutdown() {
		MetricsUtil.getContext("fileserver").unregisterUpdater(this);
		metricsRecord.remove();
	}
}
