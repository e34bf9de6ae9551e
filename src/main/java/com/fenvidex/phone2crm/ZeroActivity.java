package com.fenvidex.phone2crm;

import android.support.v7.app.AppCompatActivity;

/**
 * Активность без своего интерфейса (прозрачная): основа окон-диалогов
 */
public class ZeroActivity extends AppCompatActivity {
}
