/*
 * Callback for a task that ends with either a string result or an exception.
 */
package com.obtevio.cadrebible.catalogue;

public interface ResultListener
{
	public void onSuccess (String result);
	public void onError (Exception ex);
}
