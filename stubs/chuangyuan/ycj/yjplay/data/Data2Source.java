// Stands in for the yjPlay player's second data source (library not served): same as DataSource here.
package chuangyuan.ycj.yjplay.data;

import android.content.Context;

public class Data2Source extends DataSource {
    public Data2Source(Context context) {
        super(context);
    }
}
