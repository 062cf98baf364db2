/*
 * Orders files newest first by comparing right's last-modified time against left's.
 */
package d.a.a.d.b.sort;

import java.io.File;
import java.util.Comparator;

public class NewestFirstComparator implements Comparator<File> {


    @Override
    public int compare(File left, File right) {
        return Long.compare(right.lastModified(), left.lastModified());
    }
}
