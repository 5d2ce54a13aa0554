// Stand-in for the platform's ISpreadAction (kd.bos.form.spread.event): the service of a page that handles its spreadsheet control's actions.
package kd.bos.form.spread.event;

public interface ISpreadAction {
}
