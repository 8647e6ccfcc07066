/*
 * Plugs the home layout and start address into the page handling inherited from Fragment_Artwork;
 * these two overrides are all it changes.
 */
package com.lorvaza.manyiwang;

/**
 *首页：下拉刷新、重新加载、出错页、进度、返回和网页登录都同 Fragment_Artwork，只是布局和地址不同
 */
public class Fragment_Home extends Fragment_Artwork {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}

	@Override
	protected String getPageUrl() {
		return "http://app.artsite.example/";
	}
}
