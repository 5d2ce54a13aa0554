// Stand-in for the platform's FloatingDirection (kd.bos.form): where a floating form opens.
package kd.bos.form;

public enum FloatingDirection {
    BottomRight;
}
