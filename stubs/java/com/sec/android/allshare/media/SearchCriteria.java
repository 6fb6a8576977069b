// Stand-in for the DLNA framework's media-server search query (com.sec.android.allshare.media.SearchCriteria); outside SDK.
package com.sec.android.allshare.media;

import com.sec.android.allshare.Item;

import java.util.ArrayList;
import java.util.List;

public class SearchCriteria {

    private final String mKeyword;
    private final List<Item.MediaType> mItemTypes;

    private SearchCriteria(String keyword, List<Item.MediaType> itemTypes) {
        mKeyword = keyword;
        mItemTypes = itemTypes;
    }

    public String getKeyword() {
        return mKeyword;
    }

    /** True when the item is of one of the asked types (any type when none was asked) and its title holds the keyword. */
    boolean matches(Item item) {
        if (!mItemTypes.isEmpty() && !mItemTypes.contains(item.getType())) {
            return false;
        }
        if (mKeyword == null || mKeyword.isEmpty()) {
            return true;
        }
        String title = item.getTitle();
        return title != null && title.toLowerCase().contains(mKeyword.toLowerCase());
    }

    public static class Builder {
        private String mKeyword;
        private final List<Item.MediaType> mItemTypes = new ArrayList<Item.MediaType>();

        public Builder addItemType(Item.MediaType type) {
            if (type != null) {
                mItemTypes.add(type);
            }
            return this;
        }

        public Builder setKeyword(String keyword) {
            mKeyword = keyword;
            return this;
        }

        public SearchCriteria build() {
            return new SearchCriteria(mKeyword, new ArrayList<Item.MediaType>(mItemTypes));
        }
    }
}
