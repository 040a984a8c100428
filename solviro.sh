#!/bin/sh
# Builds, tests and starts the app on this machine. Every JVM that runs app code runs in a network
# namespace that holds loopback only (multicast routed over lo), so no SSDP or broadcast leaves the
# machine, and in a private mount namespace where stubs/mount stands for the device's CIFS mount.
#   ./solviro.sh test [MVN ARGS]   install what is missing, fetch, build and run every test
#   ./solviro.sh start [SECONDS]   start the app in the network namespace "solviro" (default 3600 s)
#   ./solviro.sh stop              end a started app cleanly
set -e
cd "$(dirname "$0")"
NS=solviro
export STOP_FILE="$PWD/target/stop" SMB_SHARES="${SMB_SHARES:-$PWD/target/smb-shares}"

setup() {
    if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
        apt-get update -q && apt-get install -y -q aapt android-framework-res
    fi
    mvn -B -q test -DskipTests
    mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
    mkdir -p "$SMB_SHARES" /system
}

# Run inside the new namespaces: loopback with multicast, tmpfs over /mnt (SMB mount points) and
# /system (the mount stand-in at /system/bin/mount, where SmbMount calls it).
SANDBOX='ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo
mount --make-rprivate /
mount -t tmpfs tmpfs /mnt && mount -t tmpfs tmpfs /system && mkdir /system/bin
cp stubs/mount /system/bin/mount
exec "$@"'

case "$1" in
test)
    shift
    setup
    SMB_SHARES="$PWD/target/test-shares" unshare -n -m sh -c "$SANDBOX" sh mvn -o -B test "$@"
    ;;
start)
    setup
    ip netns del $NS 2>/dev/null || true
    ip netns add $NS
    trap 'ip netns del $NS' EXIT
    echo "Starting; stop with: ./solviro.sh stop    reach it with: ip netns exec $NS curl http://127.0.0.1:8080/api/state"
    RUN_SECONDS="${2:-3600}" ip netns exec $NS unshare -m sh -c "$SANDBOX" sh \
        mvn -o -q test -Dtest=HostRunner -Dsurefire.failIfNoSpecifiedTests=false
    ;;
stop)
    touch "$STOP_FILE"
    ;;
*)
    echo "usage: $0 test | start [SECONDS] | stop" >&2
    exit 2
    ;;
esac
