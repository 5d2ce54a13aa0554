// Stand-in for the platform's JobType (kd.bos.schedule.api): kind of a job; every job runs in process here.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
