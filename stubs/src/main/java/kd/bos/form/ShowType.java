// Stand-in for the platform's ShowType (kd.bos.form): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, Floating, NewWindow, InCurrentForm, MainNewWindow, ConsoleNewTabPage;
}
