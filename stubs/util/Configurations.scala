/*
 * Stand-in for the shared settings library of the back-end services, which is not published: only
 * the members this project calls, over the Typesafe Config settings on the classpath.
 */
package util

import com.typesafe.config.{Config, ConfigFactory}

import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._

object Configurations {
  private lazy val config: Config = ConfigFactory.load()

  def getString(key: String): String = config.getString(key)

  def getDurationOpt(key: String): Option[FiniteDuration] =
    if (config.hasPath(key)) Some(config.getDuration(key).toScala) else None
}
