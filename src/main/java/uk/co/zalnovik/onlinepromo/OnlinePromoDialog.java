package uk.co.zalnovik.onlinepromo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The AIFNET popup that HelperService starts: the banner's text, its image when one is given, a
 * button that opens its link and a close button. Shows and clicks are counted per promoted app in
 * the service's preferences, where updateClickedData reads them.
 */
public class OnlinePromoDialog extends Activity {

	/**
	 * -1 means this popup is not counted, and addToCounter does nothing.
	 */
	private int mCounterIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_promo);

		Intent intent = getIntent();
		String buttonText = intent.getStringExtra("uk.co.zalnovik.onlinepromo.ButtonText");
		String graphic = intent.getStringExtra("uk.co.zalnovik.onlinepromo.Graphic");
		final String link = intent.getStringExtra("uk.co.zalnovik.onlinepromo.AppLink");

		((TextView) findViewById(R.id.PromoText)).setText(intent.getStringExtra("uk.co.zalnovik.onlinepromo.BannerText"));

		if(graphic != null) {
			ImageView image = (ImageView) findViewById(R.id.PromoImage);
			image.setImageDrawable(Drawable.createFromPath(graphic));
			image.setVisibility(View.VISIBLE);
		}

		Button button = (Button) findViewById(R.id.PromoButton);
		// With no button text the link cannot be opened; only the close button remains.
		if((buttonText == null) || (buttonText.length() == 0)) {
			button.setVisibility(View.GONE);
		} else {
			button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is counted before the link opens, so it still counts when no
					// activity can handle the link.
					addToCounter("mPopupsClicked");
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					// The popup closes whether or not the link could be opened.
					finish();
				}
			});
		}

		findViewById(R.id.PromoClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCounterIndex = getCounterIndex(intent.getStringExtra("uk.co.zalnovik.onlinepromo.CodeText"));
		// The show is counted only on the first creation, not when the activity is recreated with
		// saved state, such as after a rotation.
		if(savedInstanceState == null) {
			addToCounter("mPopupsShown");
		}
	}

	// A one-letter code of appsToCheck counts under its pair index: upper case (paid app) as is,
	// lower case (free app) + 32. Any other code is not counted.
	private static int getCounterIndex(String code) {
		if((code == null) || (code.length() != 1)) {
			return -1;
		}
		// appsToCheck holds pairs, and the one-letter code is the second entry of each. Say the
		// pair at i=4 has code C: then "C" counts under 2 and "c" under 34.
		for(int i=0;i<HelperService.appsToCheck.length;i+=2) {
			// equalsIgnoreCase lets both cases match the same pair; the case only picks the
			// offset.
			if(HelperService.appsToCheck[i+1].equalsIgnoreCase(code)) {
				return (i/2) + (Character.isLowerCase(code.charAt(0)) ? 32 : 0);
			}
		}
		return -1;
	}

	private void addToCounter(String key) {
		if(mCounterIndex < 0) {
			return;
		}
		SharedPreferences sharedPref = getSharedPreferences("HelperService",MODE_PRIVATE);
		String name = key+String.valueOf(mCounterIndex);
		// The key is the counter name plus the index, for example mPopupsShown34. Each show or
		// click adds one.
		sharedPref.edit().putInt(name, sharedPref.getInt(name, 0)+1).commit();
	}
}
