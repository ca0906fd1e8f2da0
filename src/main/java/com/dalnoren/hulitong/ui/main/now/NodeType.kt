/*
 * Lists the five kinds of node a Now-page NodeState can be.
 */
package com.dalnoren.hulitong.ui.main.now

enum class NodeType { CARE, MEDICATION, VITALS, APPOINTMENT, OBSERVATION }
