#!/bin/sh
# Starts the stand-ins: builds them, starts the repository stand-in on loopback (port REPO_PORT, default 18081,
# storage stubs/target/storage) and deploys into it the stand-ins of the maker's tools and the parent poms.
# Does nothing when the repository already answers on that port.
set -e
cd "$(dirname "$0")"
PORT=${REPO_PORT:-18081}
URL="http://127.0.0.1:$PORT/artifactory/repo"
if curl -s -o /dev/null "http://127.0.0.1:$PORT/artifactory/"; then
    echo "Repository stand-in already runs at $URL"
    exit 0
fi
rm -rf target
mkdir -p target/classes target/tools target/poms
javac -d target/classes RepositoryServer.java tools/*.java
nohup java -cp target/classes RepositoryServer "$PORT" target/storage > target/server.log 2>&1 &
echo $! > target/server.pid
tool() {
    jar --create --file "target/tools/$1.jar" --main-class "$2" -C target/classes "$2.class" ${3:+-C target/classes $3}
}
tool ddl2hbm Ddl2hbm recompile.class
tool compiler-runner CompilerRunner
tool core-metamodel-cache-starter CoreMetaModelCacheStarter
tool jar-repack JarRepack
tool interface-uploader InterfaceUploader
for i in $(seq 1 50); do
    curl -s -o /dev/null "http://127.0.0.1:$PORT/artifactory/" && break
    sleep 0.2
done
deploy() {
    mvn -B -q deploy:deploy-file -Durl="$URL" -DrepositoryId=stand-in "$@"
}
# the local Maven repository keeps no copy of an earlier build of the stand-ins
rm -rf "$HOME/.m2/repository/ibso/platform-parent-pom-oracle" "$HOME/.m2/repository/ibso/platform-parent-pom-dbi"
for t in ddl2hbm compiler-runner core-metamodel-cache-starter jar-repack interface-uploader; do
    rm -rf "$HOME/.m2/repository/ibso/$t"
    deploy -Dfile="target/tools/$t.jar" -DgroupId=ibso -DartifactId="$t" -Dversion=1.0.0 -Dpackaging=jar
done
for p in "oracle PROD-SNAPSHOT 2.55.0-SNAPSHOT MCA 2.55.1" "oracle DEV-SNAPSHOT 2.56.0-SNAPSHOT MCA 2.56.0" \
         "dbi PROD-SNAPSHOT 3.1.0-SNAPSHOT DBI 3.1.0" "dbi DEV-SNAPSHOT 3.2.0-SNAPSHOT DBI 3.2.0"; do
    set -- $p
    pom="target/poms/platform-parent-pom-$1-$2.pom"
    sed -e "s|@ARTIFACT@|platform-parent-pom-$1|; s|@VERSION@|$2|; s|@APP_VERSION@|$3|g; s|@PLATFORM2MCA@|$4|" \
        -e "s|@PLATFORM2MCA_VERSION@|$5|; s|@REPO_URL@|$URL|" platform-parent-pom.xml > "$pom"
    deploy -Dfile="$pom" -DpomFile="$pom" -Dpackaging=pom
done
echo "Repository stand-in runs at $URL (pid $(cat target/server.pid))"
