// Stand-in for the platform's ListHyperLinkClickListener (kd.bos.list.events): hears hyperlink clicks in a list.
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent e);
}
