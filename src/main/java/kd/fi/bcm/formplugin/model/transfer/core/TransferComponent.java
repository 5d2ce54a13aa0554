/*
 * Runtime-retained annotation, allowed only on types, that tags a transfer component class with
 * the number of the entity it handles; it can be read through reflection.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @title: TransferComponent
 * @description: 体系迁移组件：标明组件处理的实体
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransferComponent {

    String entityNumber();
}
