// Stands in for the yjPlay player's data source (library not served): ExoPlayer's default source for
// local files and http(s).
package chuangyuan.ycj.yjplay.data;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultDataSource;

public class DataSource {
    private final Context context;

    public DataSource(Context context) {
        this.context = context;
    }

    public com.google.android.exoplayer2.upstream.DataSource.Factory getDataSourceFactory() {
        return new DefaultDataSource.Factory(context);
    }
}
