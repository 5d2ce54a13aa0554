// Stand-in for the platform's ErrorLevel (kd.bos.entity.validate): how serious an operation message is.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError, Info
}
