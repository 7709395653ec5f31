// Runs the object animations of an exported page.
document.write('<script type="text/javascript" src="scripts/animationutils.js"></script>');
document.write('<script type="text/javascript" src="scripts/animation.js"></script>');

var animations = [];

function addAnimation(a) {
	animations.push(a);
}

function findAnimationElement(id) {
	return document.getElementById(id) || document.getElementsByName(id)[0];
}

function startAnimation(a) {
	var element = findAnimationElement(a.target);
	if (!element) return;
	var start = new Date().getTime() + a.delay;
	var timer = window.setInterval(function() {
		var ms = new Date().getTime() - start;
		if (ms >= 0 && !a.step(element, ms)) window.clearInterval(timer);
	}, 40);
}

// Starts each animation now, or on a click of its trigger; all of them when runAll is true.
function initializeAnimations(runAll) {
	for (var i = 0; i < animations.length; i++) {
		var a = animations[i];
		var trigger = a.trigger ? findAnimationElement(a.trigger) : null;
		if (trigger && !runAll) {
			trigger.onclick = (function(x) { return function() { startAnimation(x); }; })(a);
		} else {
			startAnimation(a);
		}
	}
}
