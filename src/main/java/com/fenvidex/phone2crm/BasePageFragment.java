package com.fenvidex.phone2crm;

import android.support.v4.app.Fragment;

/**
 * Базовый фрагмент страниц ViewPager (вкладки истории)
 */
public class BasePageFragment extends Fragment {
}
