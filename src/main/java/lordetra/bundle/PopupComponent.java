/*
 * Contract for popup content: supplies its component, decides whether closing may proceed, and
 * reports an OK or NO result to a listener.
 */
package lordetra.bundle;

import java.awt.Component;

public interface PopupComponent {

    public Component getComponent();

    public Boolean close();

    public interface ResultListner {
        public void setResult(Result r);
    }

    public enum Result {
        OK, NO
    };

    public void setPopupResultListner(ResultListner listner);

}
