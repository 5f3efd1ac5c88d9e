// Stand-in for Play Games' saved-games client (the games service cannot run here); only its type
// is used.
package com.google.android.gms.games;

public class SnapshotsClient
{
}
