/*
 * Runs the Millennial Media conversion-tracking call on a background thread, using the base
 * activity's context and tracking ID.
 */
package uk.co.zalnovik.aifbase_nogpg;

import android.os.AsyncTask;
import android.util.Log;

import com.millennialmedia.android.MMSDK;

class MMInit extends AsyncTask<Void, Void, Void> 
{
	final AIFBase_NoGPG base;

	MMInit(AIFBase_NoGPG pBase)
	{
		base = pBase;
	}
	@Override
	protected Void doInBackground(Void... params) 
	{
		MMSDK.trackConversion(base.mActivityContext, base.Get_MMTrackingID());
		Log.i("AI", "**** MMInit trackConversion done ****");
 		  
		return null;
	}
}
