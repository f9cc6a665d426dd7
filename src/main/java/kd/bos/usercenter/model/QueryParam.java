/*
 * Query parameter object: ids, numbers, whether disabled rows are included, a custom filter,
 * paging (a page size of 0 means no paging) and the locale of names and descriptions. The fields
 * start as null, false or 0 until they are set.
 */
package kd.bos.usercenter.model;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class QueryParam {
    private Set<Long> ids;
    private Set<String> numbers;
    private boolean includeDisabled;
    private QFilter customFilter;
    private int pageIndex;
    private int pageSize;
    private String localeid;

    public Set<Long> getIds() {
        return ids;
    }

    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }

    public Set<String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Set<String> numbers) {
        this.numbers = numbers;
    }

    public boolean isIncludeDisabled() {
        return includeDisabled;
    }

    public void setIncludeDisabled(boolean includeDisabled) {
        this.includeDisabled = includeDisabled;
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(QFilter customFilter) {
        this.customFilter = customFilter;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }
}
