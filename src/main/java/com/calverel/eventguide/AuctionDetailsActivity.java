package com.calverel.eventguide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calverel.fragments.AuctionDetailsFragment;

/**
 * Hosts AuctionDetailsFragment, handing it this intent's extras, the auction JSON under
 * TAG_AUCTION_DATA among them, as its arguments.
 */
public class AuctionDetailsActivity extends AppCompatActivity {

	public static final String TAG_AUCTION_DATA = "AuctionData";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			AuctionDetailsFragment fragment = new AuctionDetailsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
