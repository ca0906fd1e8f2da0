package com.dalnoren.hulitong.ui.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit

/**
 * 统一管理一组平级 fragment 的 show/hide 切换操作。
 * 用法：构造时指定父 fragment 中的容器 id，调用 [show] 切换当前展示的 fragment。
 */
class ChildFragmentHost(
    private val parent: Fragment,
    private val containerId: Int,
) {

    /**
     * A getter, so each call reads the parent's current child fragment manager; the parent must be
     * attached.
     */
    private val fm: FragmentManager get() = parent.childFragmentManager

    fun show(tag: String, factory: (() -> Fragment)) {
        // Returns silently when the parent has no view yet or the view lacks the container, so
        // call this after onViewCreated.
        val container = parent.view?.findViewById<View>(containerId) ?: return
        val target = fm.findFragmentByTag(tag)
        fm.commit {
            // Hides every other added child of the parent, even ones in other containers.
            fm.fragments.forEach { f ->
                if (f.isAdded && f !== target) hide(f)
            }
            if (target == null) {
                // The factory runs only when no fragment has this tag; a repeated tag reuses the
                // existing instance.
                add(container.id, factory(), tag)
            } else {
                show(target)
            }
        }
    }

    /**
     * 首次创建（无保存状态）时，用 [factory] 创建并显示 [defaultTag] 对应的 fragment。
     */
    fun restore(savedInstanceState: Bundle?, defaultTag: String, factory: (String) -> Fragment) {
        // When there is saved state, the fragment manager restores the children itself, so adding
        // here would duplicate them.
        if (savedInstanceState == null) {
            show(defaultTag) { factory(defaultTag) }
        }
    }
}
