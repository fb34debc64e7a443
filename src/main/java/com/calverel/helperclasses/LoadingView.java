/*
 * Full-area overlay inflated from loading_overlay that shows a busy state, optionally with a
 * caption, and swallows touches while visible.
 */
package com.calverel.helperclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calverel.eventguide.R;

public class LoadingView extends RelativeLayout {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null){
			inflater.inflate(R.layout.loading_overlay, this);
		}
	}
	
	public void show(){
		setVisibility(View.VISIBLE);
		findViewById(R.id.loading_infoTextView).setVisibility(View.GONE);
	}
	
	/**
	 * Makes the caption visible, then sets it to at most the first 50 characters; an 80-character
	 * text shows only its first 50.
	 */
	public void showWithText(String text){
		setVisibility(View.VISIBLE);
		findViewById(R.id.loading_infoTextView).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.loading_infoTextView)).setText(text.substring(0, text.length()<=50?text.length():50));
	}
	
	public void hide(){
		setVisibility(View.GONE);
		findViewById(R.id.loading_infoTextView).setVisibility(View.GONE);
	}
	
	/**
	 * Returning true consumes every touch that reaches the overlay, so it isn't passed on to the
	 * parent layout.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event){
		return true;
	}
}
