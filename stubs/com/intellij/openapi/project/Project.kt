// Stand-in for the host platform's project: it lives as long as its lifetime, and creates each project service
// once, from the projectService entries of the plug-in's META-INF/plugin.xml, as the host does.
package com.intellij.openapi.project

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Project {
  val lifetime: Lifetime = LifetimeDefinition()

  private val services = mutableMapOf<Class<*>, Any>()

  fun <T : Any> getService(type: Class<T>): T = type.cast(services.getOrPut(type) {
    val entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(Project::class.java.getResourceAsStream("/META-INF/plugin.xml")).getElementsByTagName("projectService")
    val entry = (0 until entries.length).map { entries.item(it) as Element }
      .first { it.getAttribute("serviceInterface") == type.name }
    Class.forName(entry.getAttribute("serviceImplementation")).getConstructor(Project::class.java).newInstance(this)
  })
}
