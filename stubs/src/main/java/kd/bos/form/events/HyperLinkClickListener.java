// Stand-in for the platform's HyperLinkClickListener (kd.bos.form.events): hears hyperlink clicks in grids.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
