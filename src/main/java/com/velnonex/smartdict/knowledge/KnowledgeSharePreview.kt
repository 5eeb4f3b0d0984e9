/*
 * Declares an empty internal singleton with no members.
 */
package com.velnonex.smartdict.knowledge

internal object KnowledgeSharePreview {

}
