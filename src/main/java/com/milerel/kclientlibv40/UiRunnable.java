package com.milerel.kclientlibv40;

/** An action that CUtil.runOnHandler runs on a handler's thread. */
public interface UiRunnable extends Runnable
{
}
