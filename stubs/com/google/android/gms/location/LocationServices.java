// Stand-in for play-services-location's LocationServices, over the device's LocationManager. API is an Api
// whose client connects at once, without Google Play services (the served GoogleApiClient drives it through
// the obfuscated Api.zza/zzb contract of play-services-basement 8.4.0); FusedLocationApi.getLastLocation
// gives the newest last-known location of the enabled providers, or null.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class LocationServices {
    private static final Api.zzc<Client> CLIENT_KEY = new Api.zzc<Client>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API",
            new Api.zza<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                                  GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new Client(context);
                }
            }, CLIENT_KEY);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            Client c = client.zza(CLIENT_KEY);
            LocationManager manager = (LocationManager) c.context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
                }
            } catch (SecurityException e) {
                // Without location permission this stub gives null, unlike the fused provider,
                // which throws SecurityException.
                return null;
            }
            return best;
        }
    };

    /** The location client: it needs no service, so it connects at once. */
    static final class Client implements Api.zzb {
        final Context context;
        private boolean connected;

        Client(Context context) {
            this.context = context;
        }

        @Override public void zza(GoogleApiClient.zza callbacks) {
            connected = true;
            callbacks.zza(new ConnectionResult(ConnectionResult.SUCCESS));
        }
        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public void zza(zzp accountAccessor, Set<Scope> scopes) {}
        @Override public boolean zzmE() { return false; }
        @Override public boolean zznb() { return false; }
        @Override public Intent zznc() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
        @Override public IBinder zzoT() { return null; }
    }
}
