-- Schedules of task records (TaskScheduleHelper): a plan that closes a task record at its end time
CREATE TABLE IF NOT EXISTS t_bcm_taskschedule (fid VARCHAR(36) PRIMARY KEY, ftaskrecordid BIGINT, fbegintime TIMESTAMP, fendtime TIMESTAMP, fstatus VARCHAR(1) DEFAULT '0');
