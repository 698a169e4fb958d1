/*
 * Creates or updates the customer account in the background via ReferDriverManager and returns the
 * server's id and token to onSuccess.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.Customer;
import pe.alvavex.ommm.LoginPreferences;

public class SignCustomerTask extends DialogApiAsyncTask<RegistrationResponse> {

	@Inject
	private ReferDriverManager referDriverManager;
	
	@Inject
	private LoginPreferences prefs;
	
	private Customer customer;
	private String uuid;
	private String os;
	private String phrase;
	private String appVersion;
	private String sdkVersion;
	
	/**
	 * Fields are named differently from their contents: uuid holds countryCode and phrase holds
	 * uuid. call() passes them in the manager's order (countryCode, os, uuid), so each value
	 * reaches its matching parameter.
	 */
	public SignCustomerTask(Context ctx, Customer customer,String countryCode, String os, String uuid,String appVersion, String sdkVersion){
		
		 super(ctx);
	     this.customer = customer;
	     this.uuid = countryCode;
	     this.os = os;
	     this.phrase = uuid;
	     this.appVersion = appVersion;
	     this.sdkVersion= sdkVersion;
	}

	@Override
	public RegistrationResponse call() throws Exception {

		RegistrationResponse resp = referDriverManager.registerOrUpdateCustomer(customer,uuid,os,phrase,appVersion,sdkVersion);
		
		return resp;
	}
	
	@Override
	protected void onSuccess(RegistrationResponse t) throws Exception {
	}
	
	/**
	 * Calls the base class's onFinally from outside the task's own run.
	 */
	public void onCloseDialog() {
		super.onFinally();		
	}

}
