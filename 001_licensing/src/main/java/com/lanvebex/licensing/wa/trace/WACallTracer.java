/*
 * Traces one licensing call from entry to exit through WATracer. A Builder gathers the call's
 * parameters and copies arrays into lists. build() creates the tracer, which at once records the
 * start time and prints a "Calling" line plus the parameters that matter for the call type. When
 * the call returns, one of the setRC overloads records the end time and prints an "Exiting" line
 * with the return code text, the elapsed milliseconds and, except for the int overload, a result
 * count. It logs at ERROR level for any nonzero code and at INFO otherwise. Elapsed time is
 * measured from construction.
 */
package com.lanvebex.licensing.wa.trace;

import com.lanvebex.licensing.wa.WALicComType;
import com.lanvebex.licensing.wa.WALicModel;
import com.lanvebex.licensing.wa.WALicenserError;
import com.lanvebex.licensing.wa.WAListFilter;
import com.lanvebex.licensing.wa.WAListStatus;
import com.lanvebex.licensing.wa.WARequestData;
import com.lanvebex.licensing.wa.WARequestStatus;
import com.lanvebex.licensing.wa.WAUsageStatus;
import com.lanvebex.licensing.wa.trace.WATracer.TraceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.stream.Collectors;

public class WACallTracer {
	
	/**
	 * Indent prefix placed before each parameter line, for example "    ->tenants: [t1, t2]".
	 */
	private static final String TRACE_SHIFT = "    ->";
	private final String callName;
	private final ArrayList<String> tenants;
	private final ArrayList<String> licenses;
	private final ArrayList<String> servers;
	private final ArrayList<String> users;
	private final ArrayList<String> licModels;
	private final ArrayList<String> licCommercialTypes;
	private final ArrayList<WARequestData> requestData;
	private final WAListFilter requestListFilter;
	private CallType callType;
	/**
	 * Set once in the constructor; each setRC subtracts it from the current time.
	 */
	private long buildTimestamp;
	private long endTimestamp;
        private final String sessionId;
        private final String username;



	/**
	 * Collects optional parameters. Every setter ignores a null argument, leaving the field at its
	 * earlier value or null, and returns the builder so calls can be chained.
	 */
	public static class Builder
	{
		private String callName;
		private ArrayList<String> tenants;
		private ArrayList<String> licenses;
		private ArrayList<String> servers;
		private ArrayList<String> users;
		private ArrayList<String> licModels;
		private ArrayList<String> licCommercialTypes;
		private CallType callType;
		private ArrayList<WARequestData> requestData;
        	private String sessionId;
        	private String username;
		private WAListFilter requestListFilter;

		public Builder (String callName)
		{
			this.callName = callName;
		}
		
		/**
		 * Copies the array's element references into a new ArrayList, so later writes to the
		 * caller's array do not appear in the trace.
		 */
		public Builder tenants(String[] tenants)
		{
			if (tenants != null) {
				this.tenants = new ArrayList<String>(Arrays.asList(tenants));
			}
			return this;
		}

		public Builder callType(CallType type)
		{
			if(type != null) {
				this.callType = type;
			}
			return this;
		}
		
		public Builder licenses(String[] licenses)
		{
			if (licenses != null) {
				this.licenses = new ArrayList<String>(Arrays.asList(licenses));
			}
			return this;
		}
		
		public Builder servers(String[] servers)
		{
			if (servers != null) {
				this.servers = new ArrayList<String>(Arrays.asList(servers));
			}
			return this;
		}

		public Builder requestData(WARequestData[] requestData)
		{
			if (requestData != null) {
				this.requestData = new ArrayList<WARequestData>(Arrays.asList(requestData));
			}
			return this;
		}
                
		public Builder users(String[] users)
		{
			if (users != null) {
				this.users = new ArrayList<String>(Arrays.asList(users));
			}
			return this;
		}

                public Builder userName(String userName)
		{
			if (userName != null) {
				this.username = userName;				
			}
			return this;
		}

                public Builder sessionId(String sessionId)
		{
			if (sessionId != null) {
				this.sessionId = sessionId;				
			}
			return this;
		}

		/**
		 * Stores each constant's name(), not its toString(), so the trace shows the enum
		 * identifiers in EnumSet order, which is declaration order.
		 */
		public Builder licModels(EnumSet<WALicModel> licModels)
		{
			if (licModels != null) {
				this.licModels = licModels.stream().map(WALicModel::name).collect(Collectors.toCollection(ArrayList::new));
			}
			return this;
		}

		public Builder licCommercialTypes(EnumSet<WALicComType> licCommercialTypes)
		{
			if (licCommercialTypes != null) {
				this.licCommercialTypes = licCommercialTypes.stream().map(WALicComType::name).collect(Collectors.toCollection(ArrayList::new));
			}
			return this;
		}

		public Builder requestListFilter(WAListFilter listFilter) {
			if (listFilter != null) {
				this.requestListFilter = listFilter;
			}
			return this;
		}
		
		public WACallTracer build()
		{
			return new WACallTracer(this);
		}
	}
	
	public enum CallType {
		LIST_LIC,
		GET_USAGE,
		REQUEST,
		RELEASE
	}
	
	/**
	 * Renders one parameter line. ArrayList.toString gives the bracketed form, so a list of "a"
	 * and "b" prints "    ->tenants: [a, b]", and a list that was never set prints "null".
	 */
	private String printArrayParam(String paramName, ArrayList<String> paramValues) {
		StringBuilder sbParamWA = new StringBuilder(TRACE_SHIFT).append(paramName).append(": ");
		if (paramValues != null) {
			sbParamWA.append(paramValues.toString());
		}
		else {
			sbParamWA.append("null");
		}
		return sbParamWA.toString();
	}
	
	/**
	 * Same shape as printArrayParam, with each element shown through WARequestData's own
	 * toString().
	 */
	private String printWARequestDataArray(String paramName, ArrayList<WARequestData> requestData) {
		StringBuilder sbParamWA = new StringBuilder(TRACE_SHIFT).append(paramName).append(": ");
		if (requestData != null) {
			sbParamWA.append(requestData.toString());
		}
		else {
			sbParamWA.append("null");
		}
		return sbParamWA.toString();
	}

	/**
	 * Fields are assigned straight from the builder, so the tracer shares the builder's lists
	 * rather than copying them again.
	 */
	private WACallTracer(Builder builder)
	{
		this.callName = builder.callName;
		this.tenants = builder.tenants;
		this.licenses = builder.licenses;
		this.users = builder.users;
		this.servers = builder.servers;
		this.licModels = builder.licModels;
		this.licCommercialTypes = builder.licCommercialTypes;
		this.callType = builder.callType;
		this.requestData = builder.requestData;
                this.sessionId = builder.sessionId;
                this.username = builder.username;
		this.requestListFilter = builder.requestListFilter;

		// The start time is taken before any tracing, so the printing below counts toward the
		// reported call duration.
		this.buildTimestamp = System.currentTimeMillis();
		StringBuffer traceLine = new StringBuffer("Calling ").append(this.callName).append(":");
		WATracer.print(TraceType.INFO, traceLine.toString());
		// Exactly one branch runs. REQUEST calls show the session, user and request data. Other
		// calls given a filter show only a marker line. The rest list tenants and licenses,
		// servers only when set, users only for GET_USAGE, and licModels.
		if (this.callType == CallType.REQUEST) {
			// A missing session or user name is appended as the text "null".
			StringBuilder sbSession =  new StringBuilder(TRACE_SHIFT).append("sessionId(user): ").append(sessionId).append("(").append(username).append(")");
			WATracer.print(TraceType.INFO, sbSession.toString());
			WATracer.print(TraceType.INFO, printWARequestDataArray("request data", this.requestData));
		}
		else if (requestListFilter != null) {
			StringBuilder sbFilter =  new StringBuilder(TRACE_SHIFT).append("with WAListFilter input");
			WATracer.print(TraceType.INFO, sbFilter.toString());
		}
		else {
			WATracer.print(TraceType.INFO, printArrayParam("tenants", this.tenants));
			WATracer.print(TraceType.INFO, printArrayParam("licenses", this.licenses));
			if (this.servers != null) {
				WATracer.print(TraceType.INFO, printArrayParam("servers", this.servers));
			}
			if (callType == CallType.GET_USAGE) {
				WATracer.print(TraceType.INFO, printArrayParam("users", this.users));
			}
			WATracer.print(TraceType.INFO, printArrayParam("licModels", this.licModels));
		}
	}
	

	public void setRC(int rc) {
		// Reports elapsed wall-clock time: built at 1000 and called at 1250 gives "[call duration:
		// 250ms]". Calling setRC again recomputes from the same start.
		this.endTimestamp = System.currentTimeMillis();
		StringBuffer traceLine = new StringBuffer("Exiting ").append(this.callName).append(" : RC=").append(WALicenserError.errorToString(rc));
		traceLine.append(" [call duration: ").append(this.endTimestamp - this.buildTimestamp).append("ms]");
		if (rc != 0) {
			WATracer.print(TraceType.ERROR, traceLine.toString());
		}
		else {
			WATracer.print(TraceType.INFO, traceLine.toString());
		}
	}
	
	/**
	 * Besides the total time, reports the status's own execute-message duration and the number of
	 * licenses found, counting 0 when the array is null. A null status throws
	 * NullPointerException.
	 */
	public void setRC(WAListStatus status) {
		this.endTimestamp = System.currentTimeMillis();
		StringBuffer traceLine = new StringBuffer("Exiting ").append(this.callName).append(": RC=").append(WALicenserError.errorToString(status.getRc()));
		traceLine.append(" [").append(this.endTimestamp - this.buildTimestamp).append(" ms | ").append(status.getExecuteMessageDuration()).append(" ms | found: ").append(status.getLicenses() != null ? status.getLicenses().length : 0).append("]");
		if (status.getRc() != 0) {
			WATracer.print(TraceType.ERROR, traceLine.toString());
		}
		else {
			WATracer.print(TraceType.INFO, traceLine.toString());
		}
	}
	
	/**
	 * Same format as the list overload, but counts usage records.
	 */
	public void setRC(WAUsageStatus status) {
		this.endTimestamp = System.currentTimeMillis();
        StringBuffer traceLine = new StringBuffer("Exiting ").append(this.callName).append(": RC=").append(WALicenserError.errorToString(status.getRc()));
        traceLine.append(" [ ").append(this.endTimestamp - this.buildTimestamp).append(" ms | ").append(status.getExecuteMessageDuration()).append(" ms | found: ").append(status.getUsages() != null ? status.getUsages().length : 0).append("]");
        if (status.getRc() != 0) {
        	WATracer.print(TraceType.ERROR, traceLine.toString());
        }
        else {
        	WATracer.print(TraceType.INFO, traceLine.toString());
        }
	 }
	
	/**
	 * Counts failed licenses rather than found items and treats a null array as 0, for example
	 * "[40ms|12ms| 2 failed licenses]".
	 */
	public void setRC(WARequestStatus status) {
		this.endTimestamp = System.currentTimeMillis();
		StringBuffer traceLine = new StringBuffer("Exiting ").append(this.callName).append(": RC=").append(WALicenserError.errorToString(status.getRc()));
		traceLine.append(" [").append(this.endTimestamp - this.buildTimestamp).append("ms|").append(status.getExecuteMessageDuration()).append("ms").append("| ").append(status.getFailedLicenses() != null ? status.getFailedLicenses().length : 0).append(" failed licenses").append("]");
	    if (status.getRc() != 0) {
	    	WATracer.print(TraceType.ERROR, traceLine.toString());
	    }
	    else {
	    	WATracer.print(TraceType.INFO, traceLine.toString());
	    }
	}

	

}
