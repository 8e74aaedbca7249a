/*
 * Mutable data holder for one work session, filled either through the nested Builder or through
 * the no-argument constructor and setters. Times are held as longs; WorkSessionResponseParser
 * stores them as seconds times 1000. The timer is never set by the Builder and is attached
 * afterwards with setTimer. clone makes a shallow copy, so a copy shares the timer object with the
 * original. toDebugString renders all fields except the timer for logging.
 */
package ca.dalvenia.teleporte.service;

import ca.dalvenia.teleporte.service.timers.WorkSessionTimer;
import ca.dalvenia.teleporte.service.utils.Logger;
import ca.dalvenia.teleporte.service.utils.Utilities;

import java.util.Locale;

/**
 * Implementing Cloneable is what lets super.clone in clone copy the fields instead of throwing.
 */
public class WorkSession implements Cloneable {

	private String id;
	private String membershipId;
	private String locksmithId;
	/**
	 * Zero when never set; toDebugString passes it to Utilities.convertLongToDate as is.
	 */
	private long startedAtTime;
	private long endedAtTime;
	/**
	 * Holds JSON text: the parser stores the serialized location object, not separate coordinates.
	 */
	private String startedAtLocation;
	private String endedAtLocation;
	private boolean closeConfirmed;
	private String tenantName;
	private String comments;
	/**
	 * Has a getter but no setter, so only the Builder can set it.
	 */
	private boolean autoSuspend;
	/**
	 * Filled by the parser from an int value and widened to long.
	 */
	private long wstl;
	private boolean isActive;

	/**
	 * Null for sessions made by the Builder until setTimer is called.
	 */
	private WorkSessionTimer timer;

	/**
	 * Leaves strings null, times zero and flags false, for callers that fill the session through
	 * setters.
	 */
	public WorkSession() {
	}

	/**
	 * Copies every Builder field; the timer is not part of the Builder.
	 */
	private WorkSession( final Builder builder ) {
		this.id = builder.id;
		this.membershipId = builder.membershipId;
		this.locksmithId = builder.locksmithId;
		this.startedAtTime = builder.startedAtTime;
		this.endedAtTime = builder.endedAtTime;
		this.startedAtLocation = builder.startedAtLocation;
		this.endedAtLocation = builder.endedAtLocation;
		this.closeConfirmed = builder.closeConfirmed;
		this.tenantName = builder.tenantName;
		this.comments = builder.comments;
		this.autoSuspend = builder.autoSuspend;
		this.wstl = builder.wstl;
		this.isActive = builder.isActive;
	}

	public String getSessionId() {

		return this.id;
	}

	public void setSessionId( final String sessionId ) {

		this.id = sessionId;
	}

	public String getMembershipId() {

		return this.membershipId;
	}

	public void setMembershipId( final String membershipId ) {

		this.membershipId = membershipId;
	}
	public String getLocksmithId() {

		return this.locksmithId;
	}

	public void setLocksmithId( final String locksmithId ) {

		this.locksmithId = locksmithId;
	}

	public long getStartedAtTime() {

		return this.startedAtTime;
	}

	public void setStartedAtTime( final long startedAtTime ) {

		this.startedAtTime = startedAtTime;
	}

	public long getEndedAtTime() {

		return this.endedAtTime;
	}

	public void setEndedAtTime( final long endedAtTime ) {

		this.endedAtTime = endedAtTime;
	}

	public String getStartedAtLocation() {

		return this.startedAtLocation;
	}

	public void setStartedAtLocation( final String startedAtLocation ) {

		this.startedAtLocation = startedAtLocation;
	}

	public String getEndedAtLocation() {

		return this.endedAtLocation;
	}

	public void setEndedAtLocation( final String endedAtLocation ) {

		this.endedAtLocation = endedAtLocation;
	}

	public boolean isCloseConfirmed() {

		return this.closeConfirmed;
	}

	public void setCloseConfirmed( final boolean closeConfirmed ) {

		this.closeConfirmed = closeConfirmed;
	}

	public String getTenantName() {

		return this.tenantName;
	}

	public void setTenantName( final String tenantName ) {

		this.tenantName = tenantName;
	}

	public String getComments() {

		return this.comments;
	}

	public void setComments( final String comments ) {

		this.comments = comments;
	}

	public long getWstl() {

		return this.wstl;
	}

	public void setWstl( final long wstl ) {

		this.wstl = wstl;
	}

	public boolean isAutoSuspend() {

		return this.autoSuspend;
	}

	public boolean isActive() {

		return this.isActive;
	}

	public void setIsActive( final boolean isActive ) {

		this.isActive = isActive;
	}
	public void setTimer( WorkSessionTimer workSessionTimer ) {
		timer = workSessionTimer;
	}

	public WorkSessionTimer getTimer() {
		return timer;
	}

	/**
	 * Object.clone copies field values only, so the clone refers to the same timer and strings;
	 * callers must cast the result and handle null from the catch branch.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch ( CloneNotSupportedException e ) {
			Logger.error(this, "Failed to clone work session");
			return null;
		}
	}

	/**
	 * Locale.US keeps the number formatting the same on every device; unset strings print as null.
	 */
	public String toDebugString() {
		return String.format(Locale.US,
				"[sessionId = %s] [membershipId = %s] [locksmithId = %s] [startedAtTime = %s] [endedAtTime = %s] [startedAtLocation = %s] [endedAtLocation = %s] [closeConfirmed = %s] [tenantName = %s] [comments = %s] [autoSuspend = %s] [wstl = %s] [isActive = %s]",
				this.id,
				this.membershipId,
				this.locksmithId,
				Utilities.convertLongToDate(this.startedAtTime),
				Utilities.convertLongToDate(this.endedAtTime),
				this.startedAtLocation,
				this.endedAtLocation,
				this.closeConfirmed,
				this.tenantName,
				this.comments,
				this.autoSuspend,
				this.wstl,
				this.isActive);
	}

	/**
	 * Each setter returns the Builder for chaining; build does no checks, and each call returns a
	 * new session with the values set so far, so one Builder can make several sessions.
	 */
	public static class Builder {

		private String id;
		private String membershipId;
		private String locksmithId;
		private long startedAtTime;
		private long endedAtTime;
		private String startedAtLocation;
		private String endedAtLocation;
		private boolean closeConfirmed;
		private String tenantName;
		private String comments;
		private boolean autoSuspend;
		private long wstl;
		private boolean isActive;

		public Builder() {
		}

		public WorkSession build() {

			return new WorkSession( this );
		}

		public Builder setSessionId( final String sessionId) {

			this.id = sessionId;
			return this;
		}

		public Builder setMembershipId( final String membershipId) {

			this.membershipId = membershipId;
			return this;
		}
		public Builder setLocksmithId( final String locksmithId) {

			this.locksmithId = locksmithId;
			return this;
		}

		/**
		 * The parameter startAtTime is stored in startedAtTime.
		 */
		public Builder setStartedAtTime( final long startAtTime) {

			this.startedAtTime = startAtTime;
			return this;
		}

		public Builder setEndedAtTime( final long endedAtTime) {

			this.endedAtTime = endedAtTime;
			return this;
		}

		public Builder setStartedAtLocation( final String startedAtLocation) {

			this.startedAtLocation = startedAtLocation;
			return this;
		}

		public Builder setEndedAtLocation( final String endedAtLocation) {

			this.endedAtLocation = endedAtLocation;
			return this;
		}

		public Builder setCloseConfirmed( final boolean closeConfirmed) {

			this.closeConfirmed = closeConfirmed;
			return this;
		}

		public Builder setTenantName( final String tenantName) {

			this.tenantName = tenantName;
			return this;
		}

		public Builder setComments( final String comments) {

			this.comments = comments;
			return this;
		}

		public Builder setAutoSuspend( final boolean autoSuspend) {

			this.autoSuspend = autoSuspend;
			return this;
		}

		public Builder setWstl( final long wstl) {

			this.wstl = wstl;
			return this;
		}

		public Builder setIsActive( final boolean isActive) {

			this.isActive = isActive;
			return this;
		}

	}

}
