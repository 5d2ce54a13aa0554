/*
 * Looks up entity members of model CM01 (model id 1) by number or by id and checks the tree they
 * sit in: parent, parent-son number, currency and child count. It also checks the NotFoundTreeNode
 * answer for an unknown number and the member-tree entity for the Entity dimension.
 */
package kd.fi.bcm.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class MemberReaderTest {

	@Test
	void readsMembersAsTreeByModelIdOrNumber() {
		Launcher.tasks();
		IDNumberTreeNode c01 = MemberReader.findEntityMemberByNum("CM01", "C01");
		assertEquals("G01", c01.getParent().getNumber());
		assertEquals("G01_C01", c01.getParent_SonNumber());
		assertEquals("CNY", c01.getCurrency());
		// Lookup by model id and member id returns a node equal to the one found by number.
		assertEquals(c01, MemberReader.findEntityMemberById(1L, c01.getId()));
		assertEquals(2, MemberReader.findEntityMemberByNum(1L, "G01").getChildren().size());
		assertSame(IDNumberTreeNode.NotFoundTreeNode, MemberReader.findMemberByNumber("CM01", "Entity", "NoSuchOrg"));
		assertEquals("bcm_entitymembertree", MemberReader.getEntityNumberByDim("CM01", "Entity"));
	}
}
