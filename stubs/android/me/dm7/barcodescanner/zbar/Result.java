// Stand-in for the ZBar scanner library (its native decoder cannot load on the JVM): only the members the app calls.
package me.dm7.barcodescanner.zbar;

/** The text of one scanned code. */
public class Result {
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
