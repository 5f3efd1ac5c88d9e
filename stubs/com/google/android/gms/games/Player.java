// Stand-in for Play Games' Player (the games service cannot run here): a player's id and icon.
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A concrete class, unlike Play Games' Player interface, holding only an id and icon, parcelled in
 * that order.
 */
public class Player implements Parcelable
{
    private final String mPlayerId;
    private final Uri mIconImageUri;

    public Player(String playerId, Uri iconImageUri)
    {
        mPlayerId = playerId;
        mIconImageUri = iconImageUri;
    }

    public String getPlayerId()
    {
        return mPlayerId;
    }

    public Uri getIconImageUri()
    {
        return mIconImageUri;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mPlayerId);
        dest.writeParcelable(mIconImageUri, flags);
    }

    public static final Creator<Player> CREATOR = new Creator<Player>()
    {
        @Override
        public Player createFromParcel(Parcel source)
        {
            return new Player(source.readString(), source.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public Player[] newArray(int size)
        {
            return new Player[size];
        }
    };
}
