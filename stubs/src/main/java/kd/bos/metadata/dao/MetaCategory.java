// Stand-in for the platform's MetaCategory (kd.bos.metadata.dao): the kind of metadata read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
