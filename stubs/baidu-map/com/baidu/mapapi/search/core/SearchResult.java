// Stand-in for the Baidu search SDK (not served by any registry here): the base of every search
// answer, carrying its error state. The stand-in has no search server: its searches answer from the
// request itself and its list of named places (Places), else RESULT_NOT_FOUND.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        AMBIGUOUS_ROURE_ADDR
    }

    public ERRORNO error;

    public SearchResult(ERRORNO error) {
        this.error = error;
    }
}
