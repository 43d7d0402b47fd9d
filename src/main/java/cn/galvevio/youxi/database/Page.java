/*
 * Holds paging state for a filtered list: page size and number, a running count of loaded records,
 * and the filtered total once it is known. Callers add each loaded batch with
 * increaseCurrentloadedrecordnum and ask isHasMoreData whether to load again.
 */
package cn.galvevio.youxi.database;

/**
 * description ：列表分页控制类
 */
public class Page {
    public static final String KEY_PAGE = "p";
    public static final String KEY_COUNT = "s";

    public int pagesize;// 每页读几条
    public int currentpagenum; // 当前页面

    public int currentloadedrecordnum = 0;// 当前已经读取的筛选条件下的记录总数
    /**
     * Stays -1 until setTotalRecordNumber runs, so isHasMoreData returns false before the total is
     * known.
     */
    private int totalRecordNumber = -1;// *筛选条件下* 所有的记录总数


    public Page(int pagesize, int currentpagenum) {
        super();
        this.pagesize = pagesize;
        this.currentpagenum = currentpagenum;
    }


    public int getTotalRecordNumber() {
        return totalRecordNumber;
    }


    public void increaseCurrentloadedrecordnum(int count) {
        this.currentloadedrecordnum += count;
    }


    public void setTotalRecordNumber(int totalRecordNumber) {
        this.totalRecordNumber = totalRecordNumber;
    }


    /**
     * True while the loaded count is below the total; with a total of 25 and pages of 10, this
     * gives true at 10 and 20 and false at 25.
     */
    public boolean isHasMoreData() {
        if (currentloadedrecordnum < totalRecordNumber) {
            return true;
        } else {
            return false;
        }
    }

}
