/*
 * Lets a host receive the BackHandledFragment currently chosen to handle back-key events.
 */
package com.lorvaza.manyiwang;

public interface BackHandledInterface {

    /**
     * 设置当前选中的处理后退事件的BackHandledFragment
     * @param selectedFragment 当前选中的Fragment
     */
    public  void setSelectedFragment(BackHandledFragment selectedFragment);

}
