/*
 * Mutable record of subscription state: a type, two long values, a text date, start and expiry
 * dates, a SKU and an auto-renew flag, filled at once by Set() or field by field through
 * accessors.
 */
package com.fenvidex.phone2crm.structure;

import java.util.Date;

public class SubscriptionInfo {
	public int type = 0;
	public long 	 lDate	   = 0;
	public String    tDate     = null;

	public long 	 lDate2	   = 0;
	public Date		 startDate = null;
	public Date      expiresDate = null;

	public String    mSubscriptionSku = null;
	public boolean   mAutoRenewEnabled = false;

	/**
	 * Assigns all eight fields in one call, in parameter order; unlike the single setters, it also
	 * covers type and startDate, which have no accessors.
	 */
	public void Set(int type_, long lDate_, String tDate_, long lDate2_, Date stDate_,
				    Date edDate_, String mSubscriptionSku_, boolean mAutoRenewEnabled_) {
		type = type_;
		lDate	= lDate_;
		tDate   = tDate_;
		lDate2  = lDate2_;
		startDate = stDate_;
		expiresDate = edDate_;
		mSubscriptionSku = mSubscriptionSku_;
		mAutoRenewEnabled = mAutoRenewEnabled_;
	}

	public long getlDate() {
		return lDate;
	}

	public void setlDate(long lDate) {
		this.lDate = lDate;
	}

	public String gettDate() {
		return tDate;
	}

	public void settDate(String tDate) {
		this.tDate = tDate;
	}

	public long getlDate2() {
		return lDate2;
	}

	public void setlDate2(long lDate2) {
		this.lDate2 = lDate2;
	}

	/**
	 * Returns the stored reference itself, so changes to the Date affect this object.
	 */
	public Date getExpiresDate() {
		return expiresDate;
	}

	public void setExpiresDate(Date expiresDate) {
		this.expiresDate = expiresDate;
	}

	public String getmSubscriptionSku() {
		return mSubscriptionSku;
	}

	public void setmSubscriptionSku(String mSubscriptionSku) {
		this.mSubscriptionSku = mSubscriptionSku;
	}

	public boolean ismAutoRenewEnabled() {
		return mAutoRenewEnabled;
	}

	public void setmAutoRenewEnabled(boolean mAutoRenewEnabled) {
		this.mAutoRenewEnabled = mAutoRenewEnabled;
	}

}
