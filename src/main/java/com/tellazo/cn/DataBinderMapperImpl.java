/*
 * Maps layout resource ids to generated data-binding classes for six layouts. getDataBinder turns
 * the resource id into a local index 1 to 6 through layoutIds, checks that the root view's tag is
 * exactly that layout's "layout/<name>_0" string and constructs the matching binding. getLayoutId
 * goes the other way, from tag to resource id, through InnerLayoutIdLookup. Unknown layouts and
 * tags give null or 0, and collectDependencies adds the base adapters mapper.
 */
package com.tellazo.cn;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tellazo.cn.databinding.ActivityCoverLayoutBindingImpl;
import com.tellazo.cn.databinding.ActivityCoverxLayoutBindingImpl;
import com.tellazo.cn.databinding.ActivityTrimmer2LayoutBindingImpl;
import com.tellazo.cn.databinding.ActivityTrimmer3LayoutBindingImpl;
import com.tellazo.cn.databinding.ActivityTrimmerLayoutBindingImpl;
import com.tellazo.cn.databinding.VideoSelectLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DataBinder.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * SparseIntArray.get returns 0 for a missing key, so the indices start at 1 and 0 means the
   * layout is not one of these six.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(6);

  static {
    layoutIds.put(R.layout.activity_cover_layout, 1);
    layoutIds.put(R.layout.activity_coverx_layout, 2);
    layoutIds.put(R.layout.activity_trimmer2_layout, 3);
    layoutIds.put(R.layout.activity_trimmer3_layout, 4);
    layoutIds.put(R.layout.activity_trimmer_layout, 5);
    layoutIds.put(R.layout.video_select_layout, 6);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view inflated from one of these layouts must carry its generated tag; a missing tag is
      // an error, not a miss.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          // Only the _0 tag is accepted; in every case below, any other tag on a known layout
          // throws rather than returning null.
          if("layout/activity_cover_layout_0".equals(tag)) {
            return new ActivityCoverLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_cover_layout is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/activity_coverx_layout_0".equals(tag)) {
            return new ActivityCoverxLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_coverx_layout is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/activity_trimmer2_layout_0".equals(tag)) {
            return new ActivityTrimmer2LayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_trimmer2_layout is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/activity_trimmer3_layout_0".equals(tag)) {
            return new ActivityTrimmer3LayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_trimmer3_layout is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/activity_trimmer_layout_0".equals(tag)) {
            return new ActivityTrimmerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_trimmer_layout is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/video_select_layout_0".equals(tag)) {
            return new VideoSelectLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for video_select_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The switch below has no cases, so this variant returns null for every layout, after throwing
    // if the first root view is untagged.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Example: "layout/video_select_layout_0" gives R.layout.video_select_layout; an unknown tag
    // gives 0.
    Integer tmpVal = InnerLayoutIdLookup.layoutIdMap.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is registered, as "_all"; SparseArray.get returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holder classes, so their tables are filled only when first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys must match the tag strings that getDataBinder checks, or the two lookups disagree.
     */
    static final HashMap<String, Integer> layoutIdMap = new HashMap<String, Integer>(6);

    static {
      layoutIdMap.put("layout/activity_cover_layout_0", R.layout.activity_cover_layout);
      layoutIdMap.put("layout/activity_coverx_layout_0", R.layout.activity_coverx_layout);
      layoutIdMap.put("layout/activity_trimmer2_layout_0", R.layout.activity_trimmer2_layout);
      layoutIdMap.put("layout/activity_trimmer3_layout_0", R.layout.activity_trimmer3_layout);
      layoutIdMap.put("layout/activity_trimmer_layout_0", R.layout.activity_trimmer_layout);
      layoutIdMap.put("layout/video_select_layout_0", R.layout.video_select_layout);
    }
  }
}
