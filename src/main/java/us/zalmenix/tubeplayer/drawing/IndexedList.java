/*
 * Mutable pairing of a list of arbitrary objects with an integer position into it, both set
 * together by the constructor.
 */
package us.zalmenix.tubeplayer.drawing;

import java.util.ArrayList;
import java.util.List;

public final class IndexedList {
    public List<Object> list;
    public int position = 0;

    public IndexedList(ArrayList<Object> list, int position) {
        this.list = list;
        this.position = position;
    }
}
