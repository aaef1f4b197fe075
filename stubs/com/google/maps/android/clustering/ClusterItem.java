// Stand-in for maps-utils v3 ClusterItem: something with a position, title and snippet that a ClusterManager places (Java, so that Kotlin callers read item.position / item.title as properties).
package com.google.maps.android.clustering;

import com.google.android.libraries.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
