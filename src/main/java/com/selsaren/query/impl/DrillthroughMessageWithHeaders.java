/*
 * Runs a drillthrough query on a node with a list of header names fixed by the caller, and sends
 * back the rows tagged with that node's address. On execution it fetches the node's local headers
 * for the query's locations and measures and indexes them by name. It arranges them in the order
 * of the requested names, keeps the visible ones and runs the query through the session's
 * drillthrough executor. The query and the header names are serialized with writeObject after the
 * parent's fields, and clone copies the header list.
 */
package com.selsaren.query.impl;

import com.selsaren.distribution.IDistributedActivePivotContext;
import com.selsaren.messenger.message.IBroadcastMessage;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.fwk.QuartetException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcasted message to execute an {@link IDrillthroughQuery drillthrough query} with certain {@link IDrillthroughHeader headers}.
 *
 */
public class DrillthroughMessageWithHeaders extends AMessageAction.AMessageWithCountedCompleter<DrillthroughMessageWithHeaders.DrillthroughMessageWithHeadersAnswer> {

	/** {@link Serializable#serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/** The drillthrough query */
	protected IDrillthroughQuery drillthroughQuery;

	/** The second part of the query, should contain each desired headers in the desired order */
	protected List<String> headers;

	/**
	 * Constructor for serialization
	 */
	public DrillthroughMessageWithHeaders() {
	}

	/**
	 * headers lists header names in the order the columns should come back.
	 */
	public DrillthroughMessageWithHeaders(
			List<String> headers,
			IDrillthroughQuery drillthroughQuery,
			IDistributedActivePivotContext context,
			String userName) {
		super(context, userName);
		this.headers = headers;
		this.drillthroughQuery = drillthroughQuery;
	}

	@Override
	protected DrillthroughMessageWithHeadersAnswer executeInQuery(IActivePivotSession session)
			throws QuartetException {
		// The address is checked first because the answer must name the node that produced the
		// rows.
		if (this.getCurrentAddress() == null) {
			throw new QuartetException("Cannot determine the current address of the data cube");
		}
		List<IDrillthroughHeader> localHeaders = DistributedDrillthroughExecutor.getLocalHeaders(
				session, this.drillthroughQuery.getLocations(), this.drillthroughQuery.getMeasures());

		// Keyed by name; if two local headers share a name, the later one replaces the earlier.
		Map<String, IDrillthroughHeader> headersMap = new HashMap<>();
		for (IDrillthroughHeader localHeader : localHeaders) {
			headersMap.put(localHeader.getName(), localHeader);
		}

		List<IDrillthroughHeader> resultHeaders = new ArrayList<>();
		// A requested name with no local header adds null at its position, keeping positions
		// aligned with the request: names ["a","x"] with only "a" local give [header a, null].
		for (String headerName : this.headers) {
			resultHeaders.add(headersMap.get(headerName));
		}

		// Only the headers that visibleHeaders returns are passed to the executor together with
		// the query.
		List<IDrillthroughHeader> visibleHeaders = DrillthroughExecutor.visibleHeaders(resultHeaders);
		return new DrillthroughMessageWithHeadersAnswer(this.getCurrentAddress(),
				session.getDrillthroughExecutor().execute(visibleHeaders, drillthroughQuery));
	}

	@Override
	protected List<Class<? extends IContextValue>> getAdditionalContextValues() {
		List<Class<? extends IContextValue>> res = super.getAdditionalContextValues();
		res.addAll(DistributedDrillthroughExecutor.DRILLTHROUGH_CONTEXT_VALUES);
		return res;
	}

	@Override
	public DrillthroughMessageWithHeaders clone() {
		DrillthroughMessageWithHeaders clone = (DrillthroughMessageWithHeaders) super.clone();
		// Only headers gets a fresh list here; drillthroughQuery is not copied by this method.
		clone.headers = new ArrayList<>(this.headers);
		return clone;
	}

	@Override
	public IBroadcastMessage<IActivePivotSession, DrillthroughMessageWithHeadersAnswer, Void, IMultiVersionActivePivot> copyForRemoteExecution() {
		return clone();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Reads the query and then the header list, the order writeExternal writes them; the cast
		// to a list of strings is unchecked.
		this.drillthroughQuery = (IDrillthroughQuery) in.readObject();
		this.headers = (List<String>) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(this.drillthroughQuery);
		out.writeObject(this.headers);
	}

	/**
	 * Structure used to send back a list of rows, together with the address of the data cube node that produced them.
	 *
	 */
	public static class DrillthroughMessageWithHeadersAnswer implements Serializable  {

		/** {@link Serializable#serialVersionUID} */
		private static final long serialVersionUID = 550L;

		/** Current data cube address */
		protected String dataCubeAddress;

		/** The rows */
		protected List<Object[]> result;

		public DrillthroughMessageWithHeadersAnswer() {
		}

		/**
		 * result holds one Object[] per row, as returned by the node's drillthrough executor.
		 */
		public DrillthroughMessageWithHeadersAnswer(String dataCubeAddress, List<Object[]> result) {
			this.dataCubeAddress = dataCubeAddress;
			this.result = result;
		}
	}
}
