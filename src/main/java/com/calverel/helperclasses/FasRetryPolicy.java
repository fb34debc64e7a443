/*
 * Volley retry policy that never retries, using Common's timeout or a given one; the boolean form
 * allows one retry with zero timeout.
 */
package com.calverel.helperclasses;

import com.android.volley.DefaultRetryPolicy;

public class FasRetryPolicy extends DefaultRetryPolicy {

	public FasRetryPolicy(){
		super(Common.MY_SOCKET_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT );
	}
	
	public FasRetryPolicy(int timeout){
		super(timeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT );
	}
	
	public FasRetryPolicy(boolean retry){
		super(0, retry?1:-1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}
	
}
