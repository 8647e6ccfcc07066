/*
 * Lets the hosting activity offer back presses to whichever subclass is visible. The activity must
 * implement BackHandledInterface, because the fragment casts it and registers itself there.
 */
package com.lorvaza.manyiwang;

import android.support.v4.app.Fragment;

/**
 * 处理后退事件的Fragment：显示时把自己交给宿主Activity，返回键先交给它处理
 */
public abstract class BackHandledFragment extends Fragment {

	/**
	 * @return true 表示Fragment已处理返回键，false 交给Activity处理
	 */
	protected abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		// A fragment that starts while hidden registers later, when onHiddenChanged reports it
		// shown.
		if (!isHidden()) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
