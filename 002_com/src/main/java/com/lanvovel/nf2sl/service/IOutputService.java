/*
 * Combines server-discovery and server-state callbacks with configuring from a list of log
 * servers, reading statistics and looking up a client configurator per server id; each callback
 * declares its own transaction setting.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.coss.IServerStateListener;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.service.entity.StatisticsItem;
import com.lanvovel.output.IClientConfigurator;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface IOutputService extends IServerListener, IServerStateListener {

	public void configure(final List<LogServerDto> serverList);	
	public List<StatisticsItem<Long>> getStatistics();
	
	@Override
	@Transactional(readOnly=true)
	public void onServerFound();

	/**
	 * Runs in a new writable transaction that suspends any caller's, so its work commits or rolls
	 * back independently.
	 */
	@Override
	@Transactional (readOnly=false, propagation=Propagation.REQUIRES_NEW)
	public void onServerStop();
	
	@Override
	@Transactional (readOnly=true)
	public void onChange(Integer id, ServerState state);
	
	public IClientConfigurator getConfigurator(long serverId);

}
