/*
 * Adds no behaviour to SwipeRefreshLayout; its only constructor is the attribute-set one used when
 * inflating from XML.
 */
package com.lorvaza.manyiwang.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

	public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
