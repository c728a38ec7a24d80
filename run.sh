#!/usr/bin/env bash
# Starts the designer stand-in on a metadata file: ./run.sh stubs/samples/postgresql.md [application args]
# - builds the project bundle (the jar of pom.xml) when a source is newer than it;
# - lays out the Eclipse 4.38 workbench bundles from Maven Central into target/plugins and the JDBC
#   drivers into target/modules/<module> (workbench/pom.xml), once;
# - writes target/standin/configuration/config.ini and starts Equinox through its launcher.
# Needs a display (DISPLAY set); without one: xvfb-run -a ./run.sh <file>.
# The runtime home (engineParameters.xml of the external value resolvers) is stubs/samples/runtime unless RUNTIME_HOME is set.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
if [ $# -lt 1 ] || [ ! -f "$1" ]; then
  echo "usage: $0 <metadata file> [application args], e.g. $0 stubs/samples/postgresql.md" >&2
  exit 2
fi
FILE="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
shift
if [ -z "${DISPLAY:-}" ]; then
  echo "no DISPLAY: run it under a display, e.g. xvfb-run -a $0 <file>" >&2
  exit 2
fi
cd "$HERE"
PLUGINS="$HERE/target/plugins"
mkdir -p target
mvn_quiet() {  # maven's output only when it fails
  mvn -B -q "$@" > target/run-build.log 2>&1 || { cat target/run-build.log >&2; exit 1; }
}

# --- the project bundle
JAR=$(ls target/com.zenriza.metadata-*.jar 2>/dev/null | head -1 || true)
if [ -z "$JAR" ] || [ -n "$(find src/main stubs/src/main META-INF plugin.xml pom.xml -newer "$JAR" -print -quit)" ]; then
  echo "[run.sh] building the project bundle"
  mvn_quiet -Dmaven.test.skip=true package
  JAR=$(ls target/com.zenriza.metadata-*.jar | head -1)
fi

# --- the workbench bundles and the JDBC driver modules
STAMP="$HERE/target/workbench.stamp"
if [ ! -f "$STAMP" ] || [ workbench/pom.xml -nt "$STAMP" ] || [ workbench/batik/pom.xml -nt "$STAMP" ]; then
  echo "[run.sh] laying out the workbench bundles in target/plugins"
  rm -rf "$PLUGINS"
  mvn_quiet -f workbench/pom.xml package
  touch "$STAMP"
fi

# --- the sample runtime home's resolver plug-in: module sample-resolver (a jar in target/modules/sample-resolver)
PLUGIN_SRC=stubs/samples/runtime/plugins/sample-resolver
PLUGIN_JAR="$HERE/target/modules/sample-resolver/sample-resolver.jar"
if [ ! -f "$PLUGIN_JAR" ] || [ -n "$(find "$PLUGIN_SRC" "$JAR" -newer "$PLUGIN_JAR" -print -quit)" ]; then
  rm -rf target/sample-resolver; mkdir -p "$(dirname "$PLUGIN_JAR")"
  "${JAVA_HOME:+$JAVA_HOME/bin/}javac" --release 17 -cp "$JAR" -d target/sample-resolver $(find "$PLUGIN_SRC" -name '*.java')
  "${JAVA_HOME:+$JAVA_HOME/bin/}jar" cf "$PLUGIN_JAR" -C target/sample-resolver .
fi

# --- config.ini: every bundle but the framework and the launcher; a few start early
RUN="$HERE/target/standin"
rm -rf "$RUN"; mkdir -p "$RUN/configuration" "$RUN/workspace"
FW=$(ls "$PLUGINS"/org.eclipse.osgi-[0-9]*.jar)
entries=("reference:file:$HERE/$JAR" "reference:file:$HERE/workbench/com.zenriza.engine.core/")
for j in "$PLUGINS"/*.jar; do
  case "$(basename "$j")" in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) s="@2:start";;
    org.eclipse.core.runtime-*) s="@4:start";;
    *) s="";;
  esac
  entries+=("reference:file:$j$s")
done
{
  echo "osgi.bundles=$(IFS=,; echo "${entries[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "osgi.framework=file:$FW"
  echo "eclipse.application=com.zenriza.metadata.standin"
  echo "osgi.clean=true"
} > "$RUN/configuration/config.ini"

# --- start (the launcher exits when the application returns)
export NO_AT_BRIDGE=1
JAVA="${JAVA_HOME:+$JAVA_HOME/bin/}java"
exec "$JAVA" -Xmx1g -Ddesigner.modules="$HERE/target/modules" \
  -Dzenriza.runtime.home="${RUNTIME_HOME:-$HERE/stubs/samples/runtime}" ${JAVA_OPTS:-} \
  -jar "$(ls "$PLUGINS"/org.eclipse.equinox.launcher-*.jar)" -framework "$FW" \
  -configuration "$RUN/configuration" -data "$RUN/workspace" -consoleLog -clearPersistedState \
  -application com.zenriza.metadata.standin -file "$FILE" "$@"
