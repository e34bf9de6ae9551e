package com.fenvidex.phone2crm;

/**
 * OAuth вход для других типов CRM: тот же WebView экран, что и CapsuleAuthActivity
 */
public class NimbleAuthActivity extends CapsuleAuthActivity {
}
